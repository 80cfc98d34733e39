/*
 * Shows the captured file with Glide and wires two buttons. The file's path travels in the
 * arguments under "file", set by newInstance, so the page keeps its picture when the fragment is
 * recreated from its arguments.
 */
package com.qs.tool.kilomanter.ui.camera

import android.widget.ImageView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.qs.tool.kilomanter.R
import com.qs.tool.kilomanter.ext.click
import com.qs.tool.kilomanter.ui.base.BaseQBFragment
import java.io.File

/** The picture just taken: retake goes back to the camera, confirm keeps it ([QBCameraNewActivity.confirm]). */
class PhotoResultFragment : BaseQBFragment() {
    /**
     * Read again on each access; requireArguments and !! throw if the fragment was not made
     * through newInstance.
     */
    private val file get() = File(requireArguments().getString("file")!!)

    override fun setLayoutResId() = R.layout.duod_fragment_photo_result

    override fun initView() {
        Glide.with(this).load(file).into(requireView().findViewById<ImageView>(R.id.iv_photo_result))
        click(requireView().findViewById(R.id.tv_photo_again)) { parentFragmentManager.popBackStack() }
        // The cast requires the host to be QBCameraNewActivity; any other host throws
        // ClassCastException.
        click(requireView().findViewById(R.id.tv_photo_confirm)) { (requireActivity() as QBCameraNewActivity).confirm(file) }
    }

    override fun initData() {}

    companion object {
        fun newInstance(file: File): Fragment = PhotoResultFragment().apply { arguments = bundleOf("file" to file.absolutePath) }
    }
}
