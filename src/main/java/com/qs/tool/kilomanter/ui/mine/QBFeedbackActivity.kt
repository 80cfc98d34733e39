package com.qs.tool.kilomanter.ui.mine

import android.os.Bundle
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.qs.tool.kilomanter.R
import com.qs.tool.kilomanter.bean.QBSupFeedbackBean
import com.qs.tool.kilomanter.bean.base.ResultData
import com.qs.tool.kilomanter.repository.QBFeedbackRepository
import com.qs.tool.kilomanter.ui.base.BaseQBActivity
import com.qs.tool.kilomanter.util.QBRxUtils
import com.qs.tool.kilomanter.util.QBStatusBarUtil
import com.qs.tool.kilomanter.util.QBToastUtils
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject

/** 意见反馈: the text typed in goes to the backend through [QBFeedbackRepository]; once it is taken the screen closes. */
class QBFeedbackActivity : BaseQBActivity() {
    private val repository: QBFeedbackRepository by inject()

    override fun setLayoutId() = R.layout.duod_activity_feedback

    override fun initView(savedInstanceState: Bundle?) {
        QBStatusBarUtil.setPaddingSmart(this, findViewById<RelativeLayout>(R.id.rl_top))
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
        QBRxUtils.doubleClick(findViewById<TextView>(R.id.tv_submit), object : QBRxUtils.OnEvent {
            override fun onEventClick() = submit()
        })
    }

    override fun initData() {
    }

    private fun submit() {
        val content = findViewById<EditText>(R.id.et_feedback).text.toString().trim()
        if (content.isEmpty()) {
            QBToastUtils.showShort("请输入反馈内容")
            return
        }
        lifecycleScope.launch {
            if (repository.feedback(QBSupFeedbackBean(content)) is ResultData.Success) {
                QBToastUtils.showShort("提交成功，感谢您的反馈")
                finish()
            } else {
                QBToastUtils.showShort("提交失败，请重试")
            }
        }
    }
}
