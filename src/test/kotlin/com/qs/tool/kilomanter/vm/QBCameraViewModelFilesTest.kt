/*
 * Checks QBCameraViewModel's file calls through what QBMainRepository reads back afterwards. Each
 * call takes a key, and the test waits for that key to appear in the view model's status LiveData
 * before reading. The exception is a folder inserted with complate_insert_flod, which posts its
 * new row id to id and leaves status unset. The store is assumed empty at the start of each test,
 * since single() and isEmpty() are applied to the full list.
 */
package com.qs.tool.kilomanter.vm

import com.qs.tool.kilomanter.StandIns
import com.qs.tool.kilomanter.dao.FileDaoBean
import com.qs.tool.kilomanter.repository.QBMainRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner

/** Documents saved, renamed and deleted from the screens' view model, as read back through QBMainRepository. */
@RunWith(RobolectricTestRunner::class)
class QBCameraViewModelFilesTest {
    private val viewModel: QBCameraViewModel = GlobalContext.get().get()
    private val repository: QBMainRepository = GlobalContext.get().get()

    private fun awaitStatus(key: String) {
        // The call returns once status holds the key passed to the insert, update or delete call
        // being waited on.
        StandIns.await { viewModel.status.value == key }
    }

    @Test
    fun documentIsInsertedQueriedUpdatedAndDeleted() {
        val bean = FileDaoBean().apply {
            // images is a raw JSON string of two paths; it must come back unchanged.
            title = "合同"; creatTime = 1_700_000_000_000; type = 2; cardType = ""; images = "[\"/a.jpg\",\"/b.jpg\"]"
        }
        viewModel.insertFile(bean, "save_insert")
        awaitStatus("save_insert")
        val saved = runBlocking { repository.getFileList() }.single()
        assertEquals(listOf("合同", 1_700_000_000_000L, 2, "[\"/a.jpg\",\"/b.jpg\"]", false),
            listOf(saved.title, saved.creatTime, saved.type, saved.images, saved.isFolder))

        saved.title = "合同二"
        viewModel.updateFile(saved, "complate_update_fold")
        awaitStatus("complate_update_fold")
        assertEquals("合同二", runBlocking { repository.queryFile(saved.id) }.title)
        // queryFileTile matches part of a title: 同二 finds 合同二, and 发票 finds nothing.
        assertEquals(listOf(saved.id), runBlocking { repository.queryFileTile("同二") }.map { it.id })
        assertTrue(runBlocking { repository.queryFileTile("发票") }.isEmpty())

        val seen = mutableListOf<String>()
        // observeForever records only values set from now on. The last one must be the delete's
        // key.
        viewModel.status.observeForever { seen.add(it) }
        viewModel.deleteFile(saved, "delete_all")
        awaitStatus("delete_all")
        assertEquals("delete_all", seen.last())
        assertTrue(runBlocking { repository.getFileList() }.isEmpty())
    }

    @Test
    fun newFolderPostsItsRowIdInsteadOfStatus() {
        viewModel.insertFile(FileDaoBean().apply { isFolder = true; title = "文件夹" }, "complate_insert_flod")
        StandIns.await { viewModel.id.value != null }
        val folder = runBlocking { repository.queryFile(viewModel.id.value!!.toInt()) }
        assertEquals("文件夹", folder.title)
        assertTrue(folder.isFolder)
        // A folder insert posts to id only, so status stays null.
        assertEquals(null, viewModel.status.value)
    }
}
