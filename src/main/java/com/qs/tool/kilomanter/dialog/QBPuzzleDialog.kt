package com.qs.tool.kilomanter.dialog

import android.app.Dialog
import android.content.Context

/** Named only as the type of an unused field of the puzzle screen. */
class QBPuzzleDialog(context: Context) : Dialog(context)
