/*
 * Builds a full-screen queue-calling board as a view tree and places it in a FrameLayout that the
 * caller supplies. It picks a large single-queue layout or a grid of cards, three per row, based
 * on how many queues the data holds. showQueueDisplay always tears down any earlier board first.
 * It then nests a root FrameLayout, a ScrollView and a vertical LinearLayout, fills the column
 * through the render helpers, and attaches the root. hideQueueDisplay detaches the root and clears
 * the shared fields. updateQueueData rebuilds the board in the same parent, so it only works while
 * a board is shown.
 */
package com.obsavia.tvdisplay

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/**
 * 叫号队列展示管理器
 *
 * 管理叫号队列的显示和更新
 * 支持单队列大字体模式和多队列分栏模式
 */
class QueueDisplayManager(private val context: Context) {

    private val handler = Handler(Looper.getMainLooper())
    /**
     * True only between a completed showQueueDisplay and the next hideQueueDisplay. isQueueMode
     * reads it, and updateQueueData uses it as a guard.
     */
    private var isVisible = false
    /**
     * The view actually attached to the caller's parent. Its parent link is what updateQueueData
     * reuses to rebuild in the same place.
     */
    private var rootContainer: FrameLayout? = null
    /**
     * The column that every render helper appends to. It is null when no board is shown, so the
     * helpers' queueView?.addView calls then add nothing.
     */
    private var queueView: LinearLayout? = null
    /**
     * Holds the data of the board now on screen and is reset to null by hideQueueDisplay.
     */
    private var currentData: QueueDisplayInfo? = null

    /**
     * 是否处于叫号队列展示模式
     */
    val isQueueMode: Boolean
        get() = isVisible

    /**
     * 显示叫号队列界面
     * @param data 队列数据
     * @param parent 父容器
     */
    fun showQueueDisplay(data: QueueDisplayInfo, parent: FrameLayout) {
        // Hiding first makes a repeated call replace the board instead of stacking a second one on
        // the parent.
        hideQueueDisplay()
        currentData = data

        rootContainer = FrameLayout(context).apply {
            id = View.generateViewId()
            setBackgroundColor(Color.parseColor("#0A1628"))
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
        }

        val scrollView = ScrollView(context).apply {
            isVerticalScrollBarEnabled = false
        }

        // This must exist before the render helpers run, because they add their views through
        // queueView.
        queueView = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            // The sides get 40dp and the top and bottom get 80dp. At density 2.0 that is 80px and
            // 160px.
            val padding = dp(40)
            setPadding(padding, padding * 2, padding, padding * 2)
        }

        val queues = data.queues
        // An empty list shows a placeholder, one queue uses the large layout, and two or more use
        // the grid. For example, 4 queues become a row of 3 cards and a row of 1.
        if (queues.isEmpty()) {
            queueView?.addView(createEmptyView("暂无叫号队列"))
        } else if (queues.size == 1) {
            renderSingleQueue(queues[0])
        } else {
            renderMultiQueue(queues)
        }

        // Children are nested from the inside out, and the parent receives the finished tree last.
        scrollView.addView(queueView)
        rootContainer?.addView(scrollView)
        parent.addView(rootContainer)

        isVisible = true
        Log.d(TAG, "Queue display shown: ${queues.size} queue(s)")
    }

    /**
     * 隐藏叫号队列界面
     */
    fun hideQueueDisplay() {
        // Removes the root from whatever its current parent is, so the caller's parent reference
        // is not needed. removeAllViews then detaches the ScrollView from the root.
        rootContainer?.let { container ->
            val parent = container.parent as? ViewGroup
            parent?.removeView(container)
            container.removeAllViews()
        }
        rootContainer = null
        queueView = null
        isVisible = false
        currentData = null
        Log.d(TAG, "Queue display hidden")
    }

    /**
     * 更新队列数据
     */
    fun updateQueueData(data: QueueDisplayInfo) {
        // Does nothing when no board is shown, so the first display must come from
        // showQueueDisplay.
        if (!isVisible || rootContainer == null) {
            Log.w(TAG, "Cannot update: not visible")
            return
        }
        // The parent is captured before hiding, because hideQueueDisplay detaches the root and its
        // parent link is lost. The cast matches the FrameLayout that showQueueDisplay attached to.
        val parent = rootContainer?.parent as? ViewGroup
        hideQueueDisplay()
        parent?.let { showQueueDisplay(data, it as FrameLayout) }
    }

    /**
     * 渲染单队列大字体模式
     */
    private fun renderSingleQueue(q: QueueInfo) {
        // This may be null. The number then falls back to "---", the window line becomes a prompt
        // sentence, and the customer name is skipped.
        val recentCall = q.recentCall

        // 队列名称
        queueView?.addView(createText(q.queueName, 28f, Color.parseColor("#64B5F6"), Typeface.DEFAULT_BOLD).apply {
            setPadding(0, 0, 0, dp(16))
        })

        // 最新叫号号码 — 超大字体
        val callNumber = recentCall?.ticketNumber ?: "---"
        queueView?.addView(createText(callNumber, 120f, Color.parseColor("#FFD700"), Typeface.DEFAULT_BOLD).apply {
            setPadding(0, dp(16), 0, dp(16))
            setShadowLayer(8f, 0f, 0f, Color.parseColor("#40FFD700"))
        })

        // 窗口信息
        val windowInfo = recentCall?.windowNumber?.let { "窗口: $it" } ?: "请到窗口办理"
        // A windowNumber of "3" shows "窗口: 3". A null windowNumber shows the prompt text instead.
        queueView?.addView(createText(windowInfo, 26f, Color.parseColor("#90CAF9"), Typeface.DEFAULT).apply {
            setPadding(0, 0, 0, dp(24))
        })

        // 分隔线
        queueView?.addView(createDivider(Color.parseColor("#1E3A5F")))

        // 等待人数
        queueView?.addView(createText("当前等待: ${q.waitingCount} 人", 22f, Color.parseColor("#81D4FA"), Typeface.DEFAULT).apply {
            setPadding(0, dp(24), 0, 0)
        })

        // 客户名称
        val customerName = recentCall?.customerName ?: ""
        // A null or empty name adds no view, so no blank gap appears under the waiting count.
        if (customerName.isNotEmpty()) {
            queueView?.addView(createText(customerName, 20f, Color.parseColor("#B3E5FC"), Typeface.DEFAULT).apply {
                setPadding(0, dp(12), 0, 0)
            })
        }

        Log.d(TAG, "Rendered single queue: ${q.queueName}, number=$callNumber, waiting=${q.waitingCount}")
    }

    /**
     * 渲染多队列分栏模式
     */
    private fun renderMultiQueue(queues: List<QueueInfo>) {
        // 标题
        queueView?.addView(createText("叫号大厅", 30f, Color.parseColor("#64B5F6"), Typeface.DEFAULT_BOLD).apply {
            setPadding(0, 0, 0, dp(32))
            gravity = Gravity.CENTER
        })

        // 按行组织多列卡片（每行 3 个）
        val columnsPerRow = 3
        // Holds the row being filled. It starts null and is replaced every third card.
        var rowContainer: LinearLayout? = null

        queues.forEachIndexed { index, q ->
            if (index % columnsPerRow == 0) {
                // 开启新行
                rowContainer = LinearLayout(context).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    )
                    // Only rows after the first get top padding, which spaces the rows 24dp apart.
                    setPadding(0, if (index > 0) dp(24) else 0, 0, 0)
                }
                queueView?.addView(rowContainer)
            }

            rowContainer?.addView(createQueueCard(q))
        }
    }

    /**
     * 创建队列卡片（用于多队列模式）
     */
    private fun createQueueCard(q: QueueInfo): LinearLayout {
        val recentCall = q.recentCall
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(dp(32), dp(32), dp(32), dp(32))
            setBackgroundColor(Color.parseColor("#1A2744"))
            // Width 0 with weight 1 makes the cards in a row share its width equally. A row
            // holding 2 cards therefore gives each one half the width, not a third.
            layoutParams = LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1f
            ).apply {
                setMargins(dp(12), 0, dp(12), 0)
            }

            // 队列名称
            addView(
                createText(q.queueName, 22f, Color.parseColor("#64B5F6"), Typeface.DEFAULT_BOLD)
            )

            // 最新叫号号码
            val callNumber = recentCall?.ticketNumber ?: "---"
            addView(
                createText(callNumber, 80f, Color.parseColor("#FFD700"), Typeface.DEFAULT_BOLD).apply {
                    setPadding(0, dp(16), 0, dp(8))
                    setShadowLayer(6f, 0f, 0f, Color.parseColor("#40FFD700"))
                }
            )

            // 窗口信息
            val windowInfo = recentCall?.windowNumber ?: "-"
            addView(createText("窗口: $windowInfo", 18f, Color.parseColor("#90CAF9"), Typeface.DEFAULT))

            // 等待人数
            addView(createText("等待 ${q.waitingCount} 人", 16f, Color.parseColor("#81D4FA"), Typeface.DEFAULT).apply {
                setPadding(0, dp(8), 0, 0)
            })
        }
    }

    /**
     * 创建空状态提示
     */
    private fun createEmptyView(message: String): TextView {
        return createText(message, 28f, Color.parseColor("#455A7A"), Typeface.DEFAULT).apply {
            gravity = Gravity.CENTER
            setPadding(0, dp(80), 0, dp(80))
        }
    }

    /**
     * 创建文字视图的工厂方法
     */
    private fun createText(
        text: String,
        textSize: Float,
        color: Int,
        typeface: Typeface? = null
    ): TextView {
        // TextView.textSize as a property is set in sp. A null typeface leaves the TextView's
        // default font in place.
        return TextView(context).apply {
            this.text = text
            this.textSize = textSize
            setTextColor(color)
            gravity = Gravity.CENTER
            if (typeface != null) {
                this.typeface = typeface
            }
        }
    }

    /**
     * 创建分隔线
     */
    private fun createDivider(color: Int): View {
        return View(context).apply {
            setBackgroundColor(color)
            // The height of 2 is raw pixels and does not scale with density, unlike the dp
            // margins.
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                2
            ).apply {
                setMargins(dp(40), dp(20), dp(40), dp(20))
            }
        }
    }

    /**
     * dp 转 px
     */
    private fun dp(value: Int): Int {
        // toInt truncates the result. For example, 40 at density 1.5 gives 60, and 16 at density
        // 1.33 gives 21.28, which becomes 21.
        return (value * context.resources.displayMetrics.density).toInt()
    }

    companion object {
        /**
         * The log tag used by every Log call in this class.
         */
        private const val TAG = "QueueDisplayManager"
    }
}
