package com.qs.tool.kilomanter.dialog

import android.app.Dialog
import android.content.Context

/** Named only as the type of an unused field of the home page. */
class QBUseSpecialEffectDialog(context: Context) : Dialog(context)
