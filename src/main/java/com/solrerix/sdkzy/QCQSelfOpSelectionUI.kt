/*
 * Builds the payment picker's views in code and makes them the activity's content: a panel over a
 * dim back with a title row and its close button, the amount, one row per entry of
 * QCQSelfOpSelectionActivity.BINDINGS and the pay button. The activity finds them by their ids and
 * renders the selection into them; a selected row and a disabled one have their own backgrounds.
 */
package com.solrerix.sdkzy

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.StateListDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView

/**
 * Each install call builds a new view tree and hands it to setContentView, which replaces whatever
 * the activity showed before. Rows follow the order of QCQSelfOpSelectionActivity.BINDINGS, and
 * each row is followed by a one-pixel divider that carries the binding's divider id. Every size
 * written in dp is turned into pixels through the screen density. The amount, the balance line,
 * the check marks and the pay button's label are left empty here. The activity fills them in
 * later, finding each one by its id, or the amount by its tag.
 */
internal object QCQSelfOpSelectionUI {
    /** Icon and text view id of each method's row. */
    private val ART = mapOf(
        QCQSelfOpPaymentMethod.ALIPAY to (R.drawable.qcq_pay_tg_hero_ali to R.id.qcq_pay_tg_alitext),
        QCQSelfOpPaymentMethod.PAYPAL to (R.drawable.qcq_pay_tg_hero_paypal to R.id.qcq_pay_tg_paypaltext),
        QCQSelfOpPaymentMethod.WECHAT to (R.drawable.qcq_pay_tg_hero_wechat to R.id.qcq_pay_tg_wxtext),
        QCQSelfOpPaymentMethod.CREDIT_CARD to (R.drawable.qcq_pay_card_icon to R.id.qcq_pay_tg_webtext),
        QCQSelfOpPaymentMethod.HCOIN to (R.drawable.qcq_pay_coin_icon to R.id.qcq_pay_tg_cointext),
    )

    /**
     * saveState is false when the views are rebuilt after a configuration change; only the first
     * views' state is saved with the activity's.
     */
    @Suppress("UNUSED_PARAMETER")
    fun install(activity: QCQSelfOpSelectionActivity, selection: QCQSelfOpSelection, saveState: Boolean) {
        // dp truncates toward zero, so at density 1.5, dp(28) is 42 px and dp(10) is 15 px.
        val density = activity.resources.displayMetrics.density
        fun dp(value: Int) = (value * density).toInt()
        val titleColor = activity.getColor(R.color.qcq_pay_tg_df_title_color)
        // getDimension already returns pixels, which is why the title text size is set in
        // COMPLEX_UNIT_PX below; a plain textSize would scale it by the density a second time.
        val titleSize = activity.resources.getDimension(R.dimen.qcq_pay_tg_df_title_textsize)

        val title = RelativeLayout(activity).apply {
            setBackgroundColor(activity.getColor(R.color.qcq_pay_tg_df_title_background))
            addView(TextView(activity).apply {
                text = "选择支付方式"
                setTextColor(titleColor)
                setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, titleSize)
            }, RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { addRule(RelativeLayout.CENTER_IN_PARENT) })
            // The close art has no word of its own: 关闭 lies over it and lets touches through.
            addView(FrameLayout(activity).apply {
                // The activity looks up the close control by qcq_pay_tg_back_btn. The label is
                // added after the image, so it is drawn on top of it.
                addView(QCQSpringImageView(activity).apply {
                    id = R.id.qcq_pay_tg_back_btn
                    setImageResource(R.drawable.qcq_pay_close)
                    scaleType = ImageView.ScaleType.FIT_XY
                }, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
                addView(TextView(activity).apply {
                    text = "关闭"
                    gravity = Gravity.CENTER
                    setTextColor(titleColor)
                }, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            }, RelativeLayout.LayoutParams(dp(48), dp(28)).apply {
                // The close box sits at the title row's right edge, 10dp in, and is centred
                // vertically.
                addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                addRule(RelativeLayout.CENTER_VERTICAL)
                rightMargin = dp(10)
            })
        }
        val amount = TextView(activity).apply {
            // The amount has a tag instead of an id. It is found with
            // findViewWithTag("qcq_payment_amount"), and its text stays empty until the activity
            // sets it, for example to "6.00 USD".
            tag = "qcq_payment_amount"
            gravity = Gravity.CENTER
            textSize = 20f
            setTextColor(Color.BLACK)
            setPadding(0, dp(8), 0, dp(8))
        }
        val rows = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        // BINDINGS must only hold methods that have an ART entry, or checkNotNull below throws
        // while the screen is being built.
        QCQSelfOpSelectionActivity.BINDINGS.forEach { binding ->
            val (icon, textId) = checkNotNull(ART[binding.method])
            // ::dp passes the same density-bound converter to row, so rows and the panel share one
            // scale. Each row is a fixed 48dp tall.
            rows.addView(row(activity, binding, icon, textId, ::dp), LinearLayout.LayoutParams(MATCH_PARENT, dp(48)))
            // The divider is 1 px tall, not 1dp, so it stays one device pixel thick at any
            // density.
            rows.addView(View(activity).apply {
                id = binding.divider
                setBackgroundColor(Color.LTGRAY)
            }, LinearLayout.LayoutParams(MATCH_PARENT, 1))
        }
        val pay = QCQSpringButton(activity).apply {
            setBackgroundResource(R.drawable.qcq_pay_tg_darkbtn)
            addView(TextView(activity).apply {
                // The id belongs to the inner TextView, not the button, so the activity's label
                // changes such as "确认充值" land on this child.
                id = R.id.qcq_pay_btnPay
                gravity = Gravity.CENTER
                textSize = 17f
                setTextColor(activity.getColor(R.color.qcq_pay_vk_white))
            }, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        }
        val panel = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(R.drawable.qcq_pay_tg_whiteback)
            addView(title, LinearLayout.LayoutParams(MATCH_PARENT, activity.resources.getDimensionPixelSize(R.dimen.qcq_pay_tg_title_height)))
            addView(amount, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
            // The weight of 1 lets the scroll view take whatever height the panel has left after
            // the title, amount and pay button, so the rows scroll rather than push the button off
            // screen.
            addView(ScrollView(activity).apply { addView(rows) }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, 1f))
            addView(pay, LinearLayout.LayoutParams(MATCH_PARENT, dp(44)).apply { setMargins(dp(16), dp(10), dp(16), dp(12)) })
        }
        val root = FrameLayout(activity).apply {
            // The 0x99 alpha over black dims the screen behind the panel to about 60% opacity.
            setBackgroundColor(0x99000000.toInt())
            // When false, the root's whole subtree is left out of the window's save and restore.
            isSaveFromParentEnabled = saveState
            // The panel is at most 360dp wide and keeps 16dp clear on each side. At density 2 on a
            // 600 px wide screen this is min(720, 536) = 536 px.
            val width = minOf(dp(360), activity.resources.displayMetrics.widthPixels - dp(32))
            addView(panel, FrameLayout.LayoutParams(width, WRAP_CONTENT, Gravity.CENTER))
        }
        activity.setContentView(root)
    }

    private fun row(
        activity: QCQSelfOpSelectionActivity, binding: QCQSelfOpSelectionActivity.Binding,
        icon: Int, textId: Int, dp: (Int) -> Int,
    ) = QCQSelfOpImageButton(activity).apply {
        id = binding.row
        // A StateListDrawable uses the first state set that matches, so a disabled row stays grey
        // even while selected. The empty set matches any state, so it must come last.
        background = StateListDrawable().apply {
            addState(intArrayOf(-android.R.attr.state_enabled), ColorDrawable(0xFFE0E0E0.toInt()))
            addState(intArrayOf(android.R.attr.state_selected), ColorDrawable(0xFFD6E9FF.toInt()))
            addState(intArrayOf(), ColorDrawable(Color.WHITE))
        }
        setPadding(dp(16), 0, dp(16), 0)
        val iconView = ImageView(activity).apply {
            // The icon needs an id of its own because the text column is placed with RIGHT_OF
            // against it.
            id = View.generateViewId()
            setImageResource(icon)
        }
        addView(iconView, RelativeLayout.LayoutParams(dp(28), dp(28)).apply { addRule(RelativeLayout.CENTER_VERTICAL) })
        val texts = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(activity).apply {
                id = textId
                text = binding.method.title
                textSize = 16f
                setTextColor(Color.BLACK)
            })
            // Only the HCOIN row gets a second line, qcq_pay_tg_coin_balance, where the activity
            // writes the balance, such as "余额：0.00".
            if (binding.method == QCQSelfOpPaymentMethod.HCOIN) addView(TextView(activity).apply {
                id = R.id.qcq_pay_tg_coin_balance
                textSize = 12f
                setTextColor(Color.DKGRAY)
            })
        }
        addView(texts, RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
            addRule(RelativeLayout.RIGHT_OF, iconView.id)
            addRule(RelativeLayout.CENTER_VERTICAL)
            leftMargin = dp(12)
        })
        // The check view receives the binding's check id but no image; the activity sets it when
        // it renders the selection.
        addView(ImageView(activity).apply { id = binding.check }, RelativeLayout.LayoutParams(dp(20), dp(20)).apply {
            addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            addRule(RelativeLayout.CENTER_VERTICAL)
        })
    }
}
