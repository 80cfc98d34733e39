/*
 * Turns one recognition result passed in the launching intent into a single block of text on
 * screen. initView reads the int extra "typeResult" and uses it to pick one of five kinds of
 * result. It pulls the matching Serializable object into a nullable field, sets the title, and for
 * kinds 2 and 3 also loads the "image" extra into iv_img with Glide. A second branch on the same
 * value reads that field and appends a label and value line for each non-empty entry. The joined
 * text then goes into tv_photo_result_message, and fl_container is handed to loadGGNative.
 */
package com.qs.tool.kilomanter.ui.camera

import android.annotation.SuppressLint
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.qs.tool.kilomanter.R
import com.qs.tool.kilomanter.bean.BaikeInfo
import com.qs.tool.kilomanter.bean.CarIdentyResponse
import com.qs.tool.kilomanter.bean.CarResult
import com.qs.tool.kilomanter.bean.Minor
import com.qs.tool.kilomanter.bean.ResultResponse
import com.qs.tool.kilomanter.bean.ResultsResponse
import com.qs.tool.kilomanter.bean.SealIdentyResponse
import com.qs.tool.kilomanter.bean.SealResult
import com.qs.tool.kilomanter.bean.WordsResult
import com.qs.tool.kilomanter.ext.loadGGNative
import com.qs.tool.kilomanter.ui.base.BaseQBActivity
import com.qs.tool.kilomanter.util.QBStatusBarUtil

/**
 * Every result field below is nullable and is filled only inside initView, so each read of one is
 * guarded by ?. or an explicit null check.
 */
class QBPhotoResultActivity : BaseQBActivity() {

    /**
     * Each of these holds the payload for one type value only, so for any given run at most one of
     * them is non-null.
     */
    private var redWineResult: ResultResponse? = null
    private var businessLicenseResult: ResultsResponse? = null
    private var carIdentyResponse: CarIdentyResponse? = null
    private var carQualityWordsResult: WordsResult? = null

    /**
     * The path or URL string from the "image" extra, read only for types 2 and 3; when it is null
     * Glide is not called and iv_img stays visible but empty.
     */
    private var image: String? = null

    override fun setLayoutId(): Int {
        return R.layout.duod_activity_photo_result
    }

    // 0 red wine, 1 business licence, 2 vehicle, 3 seal, 4 vehicle certificate
    private var type = 0

    /**
     * The lint warning is suppressed because the title and message are set from literals and
     * concatenated strings rather than string resources.
     */
    @SuppressLint("SetTextI18n")
    override fun initView(savedInstanceState: Bundle?) {
        QBStatusBarUtil.setPaddingSmart(this, findViewById(R.id.ll_result_top_title))
        QBStatusBarUtil.darkMode(this,false)
        // With no intent, type stays 0 and redWineResult stays null, so the type 0 branch below
        // adds nothing and the message is empty.
        if (intent != null) {
            // A missing extra defaults to 0, so it is handled as the first kind; values outside 0
            // to 4 set no title and leave the message empty.
            type = intent.getIntExtra("typeResult", 0)
            if (type == 0) {
                // The cast is to a non-null type, so the caller must supply this extra; if it is
                // absent, getSerializableExtra returns null and the cast throws.
                redWineResult = intent.getSerializableExtra("redWineResult") as ResultResponse
                findViewById<TextView>(R.id.tv_title).text = "红酒识别"
            } else if (type == 1) {
                businessLicenseResult =
                    intent.getSerializableExtra("businessLicenseResult") as ResultsResponse
                findViewById<TextView>(R.id.tv_title).text = "营业执照核验结果"
            } else if (type == 2) {
                // iv_img is made visible only for types 2 and 3; other types leave it as the
                // layout defines it.
                findViewById<ImageView>(R.id.iv_img).visibility = View.VISIBLE
                // Only the response object is kept here; its result list is read again from the
                // same extra at the second branch to fill carResult.
                carIdentyResponse = intent.getSerializableExtra("carResult") as CarIdentyResponse
                image = intent.getStringExtra("image")
                if (image != null) {
                    Glide.with(this).load(image).into(findViewById<ImageView>(R.id.iv_img))
                }
                findViewById<TextView>(R.id.tv_title).text = "车辆识别结果"
            } else if (type == 3) {
                findViewById<ImageView>(R.id.iv_img).visibility = View.VISIBLE
                val identyResponse =
                    intent.getSerializableExtra("sealResult") as SealIdentyResponse
                // Only the result list is kept in a field, because the second branch reads nothing
                // else from the seal response.
                sealResult = identyResponse.result
                image = intent.getStringExtra("image")
                if (image != null) {
                    Glide.with(this).load(image).into(findViewById<ImageView>(R.id.iv_img))

                }
                findViewById<TextView>(R.id.tv_title).text = "印章识别结果"
            } else if (type == 4) {
                carQualityWordsResult = intent.getSerializableExtra("carQualityResult") as WordsResult
                findViewById<TextView>(R.id.tv_title).text = "车辆合格证识别结果"
            }
        }

        // setResult has to run before finish, or the calling activity does not receive the code
        // 779.
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            setResult(779)
            finish()
        }
        // Each appended line ends with a newline, so a non-empty message always ends with a
        // trailing line break.
        var result = ""
        if (type == 0) {
            // TextUtils.isEmpty is true for both null and "", so a null result object or field
            // skips its line. For example, with wineNameCn "A" and countryCn "", only the name
            // label followed by "A\n" is added.
            if (!TextUtils.isEmpty(redWineResult?.wineNameCn)) {
                result += "红酒名称：" + redWineResult?.wineNameCn+"\n"
            }
            if (!TextUtils.isEmpty(redWineResult?.countryCn)) {
                result += "国家：" + redWineResult?.countryCn+"\n"
            }
            if (!TextUtils.isEmpty(redWineResult?.regionCn)) {
                result += "产地：" + redWineResult?.regionCn+"\n"
            }
            if (!TextUtils.isEmpty(redWineResult?.subRegionCn)) {
                result += "子产地：" + redWineResult?.subRegionCn+"\n"
            }
            if (!TextUtils.isEmpty(redWineResult?.wineryCn)) {
                result += "酒庄名：" + redWineResult?.wineryCn+"\n"
            }
            if (!TextUtils.isEmpty(redWineResult?.classifyByColor)) {
                result += "酒类型：" + redWineResult?.classifyByColor+"\n"
            }
            if (!TextUtils.isEmpty(redWineResult?.classifyBySugar)) {
                result += "糖分类型：" + redWineResult?.classifyBySugar+"\n"
            }
            if (!TextUtils.isEmpty(redWineResult?.color)) {
                result += "色泽：" + redWineResult?.color+"\n"
            }
            if (!TextUtils.isEmpty(redWineResult?.grapeCn)) {
                result += "葡萄品种：" + redWineResult?.grapeCn+"\n"
            }
            if (!TextUtils.isEmpty(redWineResult?.tasteTemperature)) {
                result += "品尝温度：" + redWineResult?.tasteTemperature+"\n"
            }
            if (!TextUtils.isEmpty(redWineResult?.description)) {
                result += "酒品描述：" + redWineResult?.description +"\n"
            }
        } else if (type == 1) {
            // Each getter returns an object whose words field holds the text, and the ?. chain
            // means a null object or null words both skip the line.
            if (!TextUtils.isEmpty(businessLicenseResult?.`get社会信用代码`()?.words)) {
                result += "社会信用代码：" + businessLicenseResult?.`get社会信用代码`()?.words+"\n"
            }
            if (!TextUtils.isEmpty(businessLicenseResult?.`get组成形式`()?.words)) {
                result += "组成形式：" + businessLicenseResult?.`get组成形式`()?.words+"\n"
            }
            if (!TextUtils.isEmpty(businessLicenseResult?.`get经营范围`()?.words)) {
                result += "经营范围：" + businessLicenseResult?.`get经营范围`()?.words+"\n"
            }
            if (!TextUtils.isEmpty(businessLicenseResult?.`get成立日期`()?.words)) {
                result += "成立日期：" + businessLicenseResult?.`get成立日期`()?.words+"\n"
            }
            if (!TextUtils.isEmpty(businessLicenseResult?.`get法人`()?.words)) {
                result += "法人：" + businessLicenseResult?.`get法人`()?.words+"\n"
            }
            if (!TextUtils.isEmpty(businessLicenseResult?.`get注册资本`()?.words)) {
                result += "注册资本：" + businessLicenseResult?.`get注册资本`()?.words+"\n"
            }
            if (!TextUtils.isEmpty(businessLicenseResult?.`get证件编号`()?.words)) {
                result += "证件编号：" + businessLicenseResult?.`get证件编号`()?.words+"\n"
            }
            if (!TextUtils.isEmpty(businessLicenseResult?.`get地址`()?.words)) {
                result += "地址：" + businessLicenseResult?.`get地址`()?.words+"\n"
            }
            if (!TextUtils.isEmpty(businessLicenseResult?.`get单位名称`()?.words)) {
                result += "单位名称：" + businessLicenseResult?.`get单位名称`()?.words+"\n"
            }
            if (!TextUtils.isEmpty(businessLicenseResult?.`get有效期`()?.words)) {
                result += "有效期：" + businessLicenseResult?.`get有效期`()?.words+"\n"
            }
            if (!TextUtils.isEmpty(businessLicenseResult?.`get核准日期`()?.words)) {
                result += "核准日期：" + businessLicenseResult?.`get核准日期`()?.words+"\n"
            }
            if (!TextUtils.isEmpty(businessLicenseResult?.`get类型`()?.words)) {
                result += "类型："+businessLicenseResult?.`get类型`()?.words +"\n"
            }
        } else if (type == 2) {
            // The same extra is read a second time here, and its result list becomes carResult;
            // carIdentyResponse from the first branch is still used for colour and size.
            val response: CarIdentyResponse =
                intent.getSerializableExtra("carResult") as CarIdentyResponse
            carResult = response.result
            // The model name line needs a non-empty list; only the first entry is shown, even when
            // the list holds more.
            if (carResult != null && carResult!!.isNotEmpty() && carResult?.get(0) != null) {
                result += "车型名称："+carResult!![0].name +"\n"
            }
            if (carIdentyResponse != null) {
                // Colour and the first entry's score share one line, with the score placed after
                // seven spaces; this line is gated only on color_result.
                if (!carIdentyResponse!!.color_result.isNullOrEmpty())
                    result += "车型颜色："+carIdentyResponse!!.color_result + "       置信度："+carResult!![0].score+"\n"
            }
            // Year comes from the first car entry, while width comes from location_result and gets
            // a "cm" suffix.
            if (carIdentyResponse != null && carIdentyResponse!!.location_result != null) {
                result += "年份："+carResult!![0].year + "       车辆宽度：" + carIdentyResponse!!.location_result?.width + "cm"+"\n"
            }
            if (carIdentyResponse != null && carIdentyResponse!!.location_result != null) {
                result += "车辆高度："+carIdentyResponse!!.location_result?.height + "cm"+"\n"
            }
            if (carResult != null && carResult!!.isNotEmpty() && carResult!![0] != null) {
                // The description is taken from the first entry's baike_info and added only when
                // that object exists.
                if (carResult!![0].baike_info != null) {
                    val baikeInfo: BaikeInfo = carResult!![0].baike_info!!
                    result += "车辆介绍："+baikeInfo.description+"\n"
                }
            }
        } else if (type == 3) {
            // Every seal line below reads only the first entry of the list.
            if (sealResult != null && sealResult!!.isNotEmpty() && sealResult!![0] != null) {
                if (!TextUtils.isEmpty(sealResult!![0].type)) {
                    val sealType: String? = sealResult!![0].type
                    // This local shadows the type field, so the field keeps the value 3 and only
                    // the label text is chosen here.
                    var type = ""
                    // "ellipse" and "rectangle" each get their own label, and any other non-empty
                    // value falls to the third label.
                    if (sealType == "ellipse") {
                        type = "椭圆章"
                    } else if (sealType == "rectangle") {
                        type = "方章"
                    } else {
                        type = "圆章"
                    }
                    // Plain assignment rather than append, which has the same effect here because
                    // this is the first line the branch adds and result is still empty.
                    result = "印章类型：$type"+"\n"
                }
                if (sealResult!![0].location != null) {
                    // The width and height of the location are written on one line, separated by
                    // seven spaces.
                    result += "宽度：" + sealResult!![0].location.width + "       " + sealResult!![0].location.height + "\n"
                }
                if (sealResult!![0].major != null) {
                    result += "上环主要文字：" + sealResult!![0].major.words + "\n"
                }
                if (sealResult!![0].minor != null) {
                    // Only the first minor entry's words are shown, however many entries the list
                    // holds.
                    if (!sealResult!![0].minor.isNullOrEmpty()) {
                        val minor: List<Minor> = sealResult!![0].minor
                        result += "其他位置文字：" + minor[0].words + "\n"
                    }
                }
            }
        } else if (type == 4) {
            // Each certificate field is checked on its own. Where a line carries two values, only
            // the first one is tested; the second is appended whatever it holds.
            if (carQualityWordsResult != null) {
                if (!TextUtils.isEmpty(carQualityWordsResult!!.certificationNo)) {
                    result += "合格证编号："+carQualityWordsResult!!.certificationNo+"\n"
                }
            }
            if (carQualityWordsResult != null) {
                if (!TextUtils.isEmpty(carQualityWordsResult!!.manufacturer)) {
                    result += "车辆制造企业名称："+carQualityWordsResult!!.manufacturer+"\n"
                }
            }
            if (carQualityWordsResult != null) {
                if (!TextUtils.isEmpty(carQualityWordsResult!!.certificateDate)) {
                    // certificateDate decides whether this line appears, and carBrand is simply
                    // appended after it.
                    result += "发证日期："+carQualityWordsResult!!.certificateDate+"       车辆品牌："+carQualityWordsResult!!.carBrand+"\n"
                }
            }
            if (carQualityWordsResult != null) {
                if (!TextUtils.isEmpty(carQualityWordsResult!!.carName)) {
                    result += "车辆名称："+carQualityWordsResult!!.carName+"\n"
                }
            }
            if (carQualityWordsResult != null) {
                if (!TextUtils.isEmpty(carQualityWordsResult!!.carModel)) {
                    result += "车辆型号："+carQualityWordsResult!!.carModel+"\n"
                }
            }
            if (carQualityWordsResult != null) {
                if (!TextUtils.isEmpty(carQualityWordsResult!!.vinNo)) {
                    result += "车架号："+carQualityWordsResult!!.vinNo+"       车身颜色："+carQualityWordsResult!!.carColor+"\n"
                }
            }
            if (carQualityWordsResult != null) {
                if (!TextUtils.isEmpty(carQualityWordsResult!!.engineType)) {
                    result += "发动机型号："+carQualityWordsResult!!.engineType+"\n"
                }
            }
            if (carQualityWordsResult != null) {
                if (!TextUtils.isEmpty(carQualityWordsResult!!.engineNo)) {
                    result += "发动机号："+carQualityWordsResult!!.engineNo+"\n"
                }
            }

            if (carQualityWordsResult != null) {
                if (!TextUtils.isEmpty(carQualityWordsResult!!.fuelType)) {
                    result += "燃料种类："+carQualityWordsResult!!.fuelType+"       排量："+carQualityWordsResult!!.displacement +"\n"
                }
            }

            if (carQualityWordsResult != null) {
                if (!TextUtils.isEmpty(carQualityWordsResult!!.emissionStandard)) {
                    result += "排放标准："+carQualityWordsResult!!.emissionStandard +"\n"
                }
            }

            if (carQualityWordsResult != null) {
                if (!TextUtils.isEmpty(carQualityWordsResult!!.power)) {
                    result += "功率："+carQualityWordsResult!!.power+"       轮胎数："+carQualityWordsResult!!.tyreNum+"\n"
                }
            }

            if (carQualityWordsResult != null) {
                if (!TextUtils.isEmpty(carQualityWordsResult!!.wheelbase)) {
                    result += "轴距："+carQualityWordsResult!!.wheelbase+"       轴数："+carQualityWordsResult!!.axleNum +"\n"
                }
            }

            if (carQualityWordsResult != null) {
                if (!TextUtils.isEmpty(carQualityWordsResult!!.steeringType)) {
                    result += "转向形式："+carQualityWordsResult!!.steeringType+"       总质量(kg)："+carQualityWordsResult!!.totalWeight+"\n"
                }
            }

            if (carQualityWordsResult != null) {
                if (!TextUtils.isEmpty(carQualityWordsResult!!.saddleMass)) {
                    result += "整备质量(kg)："+carQualityWordsResult!!.saddleMass+"       驾驶室准乘人数："+carQualityWordsResult!!.limitPassenger +"\n"
                }
            }

            if (carQualityWordsResult != null) {
                if (!TextUtils.isEmpty(carQualityWordsResult!!.speedLimit)) {
                    result += "最高设计车速(km/h)："+carQualityWordsResult!!.speedLimit +"\n"
                }
            }

            if (carQualityWordsResult != null) {
                if (!TextUtils.isEmpty(carQualityWordsResult!!.manufactureDate)) {
                    result += "车辆制造日期："+carQualityWordsResult!!.manufactureDate +"\n"
                }
            }

            if (carQualityWordsResult != null) {
                if (!TextUtils.isEmpty(carQualityWordsResult!!.chassisModel)) {
                    result += "底盘型号："+carQualityWordsResult!!.chassisModel+"       底盘ID："+carQualityWordsResult!!.chassisID+"\n"
                }
            }

            if (carQualityWordsResult != null) {
                if (!TextUtils.isEmpty(carQualityWordsResult!!.seatingCapacity)) {
                    // qualifySeal equal to "1" gives one label, and every other value, including
                    // null, gives the other.
                    result += "额定载客人数："+carQualityWordsResult!!.seatingCapacity+"       合格印章："+(if (carQualityWordsResult!!.qualifySeal == "1") "有" else "无")+"\n"
                }
            }

            if (carQualityWordsResult != null) {
                if (!TextUtils.isEmpty(carQualityWordsResult!!.cgsSeal)) {
                    // The line appears only when cgsSeal is non-empty; then "1" maps to one label
                    // and anything else to the other.
                    result += "CGS印章："+(if (carQualityWordsResult!!.cgsSeal == "1") "有" else "无")+"\n"
                }
            }



        }
        // The message is set once, after all appends, so an unknown type or an empty payload shows
        // an empty text view.
        findViewById<TextView>(R.id.tv_photo_result_message).text = result

        // Called after the message is set, with fl_container as the target and an empty trailing
        // lambda.
        loadGGNative(this, findViewById(R.id.fl_container)) {

        }
    }

    /**
     * Left empty, because initView does all the reading and display.
     */
    override fun initData() {

    }
    /**
     * Filled in the first type 3 branch and read only in the second; carResult is filled in the
     * second branch itself, just before it is read.
     */
    private var sealResult: List<SealResult>? = null
    private var carResult: List<CarResult>? = null

}
