package com.qs.tool.kilomanter.ui.huoshan;

/**
 * What QBHSUtils.loadHS reports: the made picture (Base64), or that it failed. It may be called off the main thread.
 * Java, so that callers may take the picture as String or String?.
 */
public interface QBHSCallBack {
    void finish(String data);

    void error();
}
