package com.qs.tool.kilomanter.ui.base

import android.os.Bundle
import androidx.lifecycle.ViewModel

/** A screen with a view model: [initVM] makes it before the views are set up; [startObserve] then observes it. */
abstract class BaseQBVMActivity<VM : ViewModel> : BaseQBActivity() {
    lateinit var mViewModel: VM

    abstract fun initVM(): VM

    abstract fun startObserve()

    override fun onCreate(savedInstanceState: Bundle?) {
        mViewModel = initVM()
        super.onCreate(savedInstanceState)
        startObserve()
    }
}
