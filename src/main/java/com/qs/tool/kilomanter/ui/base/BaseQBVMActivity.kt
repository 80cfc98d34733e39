package com.qs.tool.kilomanter.ui.base

import android.os.Bundle
import androidx.lifecycle.ViewModel

/**
 * A screen with a view model, made by [initVM] when first used (the views' setup may use it, as the view model store
 * is ready by then); [startObserve] runs once the views are set up.
 */
abstract class BaseQBVMActivity<VM : ViewModel> : BaseQBActivity() {
    /**
     * Lazy, so initVM runs on first use, which may be inside initView during super.onCreate.
     */
    val mViewModel: VM by lazy { initVM() }

    abstract fun initVM(): VM

    abstract fun startObserve()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs after super.onCreate, so after initView and initData.
        startObserve()
    }
}
