package com.qs.tool.kilomanter.ui.mine

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.qs.tool.kilomanter.R
import com.qs.tool.kilomanter.adapter.QBMineDocumentAdapter
import com.qs.tool.kilomanter.dao.FileDaoBean
import com.qs.tool.kilomanter.dialog.QBEditContentDialog
import com.qs.tool.kilomanter.dialog.SortDialogQB
import com.qs.tool.kilomanter.ui.base.BaseQBFragment
import com.qs.tool.kilomanter.util.QBMmkvUtil
import com.qs.tool.kilomanter.util.QBRxUtils
import com.qs.tool.kilomanter.util.QBToastUtils
import com.qs.tool.kilomanter.vm.QBCameraViewModel
import java.text.Collator
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch
import org.koin.androidx.viewmodel.ext.android.getViewModel

/**
 * The documents tab: the saved documents and folders from the database, sorted as picked in the sort dialog. A folder
 * opens in place (level 1), and a folder inside it one level deeper (level 2); the children of a folder are kept as
 * JSON in its fileDaoBeans. The list is read again when a screen has set "isrefresh".
 */
class QBMineDocumentFragment : BaseQBFragment() {
    lateinit var mViewModel: QBCameraViewModel
    lateinit var mAdapter: QBMineDocumentAdapter

    /** The top level, as stored (its JVM getter renamed: [getDatas] is the current level's list). */
    @get:JvmName("getTopDatas")
    var datas: MutableList<FileDaoBean>? = null
    var childDatas: MutableList<FileDaoBean> = ArrayList()
    var childTwoDatas: MutableList<FileDaoBean> = ArrayList()
    var level = 0
    var positon = 0
    var childPositon = 0

    /** 0/1 by time, 2/3 by name, 4/5 folders or files first; the even ones with [isInvertSord]. */
    var sortType = 0
    var isInvertSord = true
    var isRefresh = false
    var sortDialog: SortDialogQB? = null

    /** The folder being created at the top level, whose row id the view model posts. */
    private val newFold = Ref.ObjectRef<FileDaoBean>()

    override fun setLayoutResId() = R.layout.duod_fragment_mine_document

    override fun initView() {
        mViewModel = getViewModel()
        mAdapter = QBMineDocumentAdapter(requireActivity())
        mAdapter.setOnItemClickListener(QBMineDocumentFragmentItemClick(this))
        requireView().findViewById<RecyclerView>(R.id.rv_document).apply {
            layoutManager = LinearLayoutManager(requireActivity())
            adapter = mAdapter
        }
        QBRxUtils.doubleClick(requireView().findViewById<ImageView>(R.id.iv_sort), QBMineDocumentFragmentSortClick(this))
        QBRxUtils.doubleClick(requireView().findViewById<TextView>(R.id.tv_back_level), object : QBRxUtils.OnEvent {
            override fun onEventClick() = backLevel()
        })
        QBRxUtils.doubleClick(requireView().findViewById<ImageView>(R.id.iv_add_fold), object : QBRxUtils.OnEvent {
            override fun onEventClick() = addFold()
        })
        mViewModel.status.observe(viewLifecycleOwner, QBMineDocumentFragmentFoldObserver(this))
        mViewModel.id.observe(viewLifecycleOwner, QBMineDocumentFragmentPhotoObserver(this, newFold))
    }

    override fun initData() = refresh()

    override fun onResume() {
        super.onResume()
        if (QBMmkvUtil.getBoolean("isrefresh")) {
            QBMmkvUtil.set("isrefresh", false)
            refresh()
        }
    }

    /** The list of the current level (the live list, which the adapter shows). */
    fun getDatas(): MutableList<FileDaoBean> = when (level) {
        0 -> datas ?: ArrayList<FileDaoBean>().also { datas = it }
        1 -> childDatas
        else -> childTwoDatas
    }

    fun sortData() {
        val collator = Collator.getInstance(Locale.CHINA)
        val order: Comparator<FileDaoBean> = when (sortType / 2) {
            0 -> compareBy { it.creatTime }
            1 -> Comparator { a, b -> collator.compare(a.title.orEmpty(), b.title.orEmpty()) }
            else -> compareBy { !it.isFolder }
        }
        getDatas().sortWith(if (isInvertSord) order.reversed() else order)
        mAdapter.notifyDataSetChanged()
    }

    fun getType(type: Int) = mAdapter.getType(type)

    /**
     * Reads the list again, newest first (the sort dialog shows its default once), staying in the open folders while
     * they still exist.
     */
    fun refresh() {
        viewLifecycleOwner.lifecycleScope.launch {
            val folderId = datas?.getOrNull(positon)?.id
            val childTime = childDatas.getOrNull(childPositon)?.creatTime
            datas = mViewModel.cameraRepository.getFileList().toMutableList()
            sortType = 0
            isInvertSord = true
            isRefresh = true
            positon = datas!!.indexOfFirst { it.id == folderId }
            if (level > 0 && positon >= 0) childDatas = children(datas!![positon])
            childPositon = childDatas.indexOfFirst { it.isFolder && it.creatTime == childTime }
            if (level == 2 && childPositon >= 0) childTwoDatas = children(childDatas[childPositon])
            if (positon < 0 || (level == 2 && childPositon < 0)) showLevel(0)
            sortData()
            mAdapter.setNewInstance(getDatas())
        }
    }

    private fun children(folder: FileDaoBean): MutableList<FileDaoBean> =
        if (folder.fileDaoBeans.isNullOrEmpty()) ArrayList()
        else Gson().fromJson(folder.fileDaoBeans, object : TypeToken<MutableList<FileDaoBean>>() {}.type)

    private fun showLevel(level: Int) {
        this.level = level
        requireView().findViewById<TextView>(R.id.tv_back_level).visibility = if (level > 0) View.VISIBLE else View.GONE
        requireView().findViewById<ImageView>(R.id.iv_add_fold).visibility = if (level < 2) View.VISIBLE else View.GONE
    }

    private fun backLevel() {
        showLevel(level - 1)
        sortData()
        mAdapter.setNewInstance(getDatas())
    }

    /** A new folder: a row of its own at the top level, else a child of the open folder. */
    private fun addFold() {
        val dialog = QBEditContentDialog(requireActivity(), "新建文件夹", "请输入文件夹名称")
        dialog.setConfirmListen(object : QBEditContentDialog.OnClickListen {
            override fun onClickConfrim(content: String) {
                if (content.isEmpty()) return QBToastUtils.showShort("请输入文件夹名称")
                val fold = FileDaoBean()
                fold.isFolder = true
                fold.title = content
                fold.creatTime = System.currentTimeMillis()
                fold.level = level
                if (level == 0) {
                    newFold.element = fold
                    mViewModel.insertFile(fold, "complate_insert_flod")
                } else {
                    if (isInvertSord) childDatas.add(0, fold) else childDatas.add(fold)
                    datas!![positon].fileDaoBeans = Gson().toJson(childDatas)
                    mViewModel.updateFile(datas!![positon], "complate_update_fold")
                }
            }
        })
        dialog.show()
    }
}
