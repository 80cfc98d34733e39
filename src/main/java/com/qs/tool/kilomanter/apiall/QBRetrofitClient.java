/*
 * Builds one QBApiService whose OkHttp client redirects requests aimed at BAIDU_AI_HOST to the
 * host configured at request time, while relative calls resolve against the base URL read once at
 * construction.
 */
package com.qs.tool.kilomanter.apiall;

import com.qs.tool.kilomanter.config.QBAppConfig;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the API service on the backend's base URL; calls declared against Baidu AI go to the configured Baidu host.
 * The app uses configuration 1 only.
 */
public class QBRetrofitClient {
    private final QBApiService service;

    public QBRetrofitClient(int type) {
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(chain -> {
            Request request = chain.request();
            HttpUrl url = request.url();
            // Only scheme, host and port come from baiduAiHost; path and query stay, so a call to
            // /rest/2.0/ocr/v1/seal keeps that path on the configured host, and any path inside
            // baiduAiHost is ignored.
            if (url.host().equals(HttpUrl.get(QBAppConfig.BAIDU_AI_HOST).host())) {
                HttpUrl host = HttpUrl.get(QBAppConfig.INSTANCE.getBaiduAiHost());
                url = url.newBuilder().scheme(host.scheme()).host(host.host()).port(host.port()).build();
                request = request.newBuilder().url(url).build();
            }
            return chain.proceed(request);
        }).build();
        service = new Retrofit.Builder()
                .baseUrl(QBAppConfig.INSTANCE.getBaseUrl())
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(QBApiService.class);
    }

    public QBApiService getService() {
        return service;
    }
}
