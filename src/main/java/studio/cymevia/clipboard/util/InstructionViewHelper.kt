/*
 * Builds a paged tutorial overlay inside a given parent: constructing the helper inflates the
 * layout, adds it to the parent and fades it in. Pages come from resource-id triples passed to
 * updateList, and four fixed dot indicators widen and brighten for the selected page. Swiping onto
 * the blank page after the last item, tapping a close button, or tapping the main layout all run
 * dismiss. Dismiss fades the overlay out, removes it, and then emits true to subscribers.
 */
package studio.cymevia.clipboard.util

import android.animation.ValueAnimator
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import studio.cymevia.clipboard.R

class InstructionViewHelper(val context: Context, private val root: ViewGroup){
    /**
     * The adapter and the page callback both read this list; set it through updateList so the
     * pager is told to refresh.
     */
    var dataList: List<InstructionData>? = null
    private val tutorialLayout: View

    private val instructionAdapter = object: RecyclerView.Adapter<InstructionViewHolder>(){
        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): InstructionViewHolder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_instruction, parent, false)
            return InstructionViewHolder(v)
        }

        override fun onBindViewHolder(holder: InstructionViewHolder, position: Int) {
            // The extra last position has no item, so the data is null there and the page is
            // cleared below instead of showing a recycled page's content.
            val instructionData = dataList?.getOrNull(position)

            holder.closeButton.setOnClickListener {
                dismiss()
            }

            instructionData?.let { data ->
                holder.imageView.setImageResource(data.imageId)
                holder.titleView.text = context.getString(data.titleId)
                holder.infoView.text = context.getString(data.infoId)
            } ?: run {
                holder.imageView.setImageResource(0)
                holder.titleView.text = null
                holder.infoView.text = null
            }
        }

        // One extra page past the last item; selecting it dismisses the overlay
        override fun getItemCount(): Int = dataList?.size?.let {
            // Three items give four pages; an empty or null list gives no pages, so no blank page
            // appears.
            if(it > 0) it + 1 else it
        } ?: 0
    }

    /**
     * Emits true each time a fade-out finishes; subscribers that join later miss earlier
     * emissions.
     */
    private val onDismissSubject = PublishSubject.create<Boolean>()
    private val indicatorOnWidth = context.resources.getDimension(R.dimen.instruction_indicator_width_on)
    private val indicatorOffWidth = context.resources.getDimension(R.dimen.instruction_indicator_width_off)

    private val indicator0: ImageView
    private val indicator1: ImageView
    private val indicator2: ImageView
    private val indicator3: ImageView

    init {
        // The layout is inflated against root to get layout params but attached explicitly, so the
        // overlay appears as soon as the helper is built.
        tutorialLayout = LayoutInflater.from(context).inflate(R.layout.layout_instruction, root, false)
        root.addView(tutorialLayout)
        val viewPager = tutorialLayout.findViewById<ViewPager2>(R.id.instructionViewPager)

        viewPager.adapter = instructionAdapter

        indicator0 = tutorialLayout.findViewById(R.id.instructionIndicatorView0)
        indicator1 = tutorialLayout.findViewById(R.id.instructionIndicatorView1)
        indicator2 = tutorialLayout.findViewById(R.id.instructionIndicatorView2)
        indicator3 = tutorialLayout.findViewById(R.id.instructionIndicatorView3)

        val fadeInAnim = AnimationUtils.loadAnimation(context, R.anim.anim_fade_in)
        tutorialLayout.startAnimation(fadeInAnim)

        val callback = object: ViewPager2.OnPageChangeCallback(){
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                // Each dot animates toward the on width when its index is selected and toward the
                // off width otherwise; any position past 3 shrinks all four dots.
                playAnimation(indicator0, position == 0)
                playAnimation(indicator1, position == 1)
                playAnimation(indicator2, position == 2)
                playAnimation(indicator3, position == 3)

                dataList?.let{
                    // Reaching the blank page after the last item closes the overlay.
                    if(position >= it.size){
                        dismiss()
                    }
                }
            }
        }

        viewPager.registerOnPageChangeCallback(callback)

        tutorialLayout.findViewById<ViewGroup>(R.id.instructionMainLayout).setOnClickListener {
            dismiss()
        }
    }

    fun playAnimation(view: View, isAtPosition: Boolean){
        val animator = if(isAtPosition){
            // The animation starts from the dot's present width, which requires its layout params
            // to be set.
            ValueAnimator.ofFloat(view.layoutParams.width.toFloat(), indicatorOnWidth)
        } else
            ValueAnimator.ofFloat(view.layoutParams.width.toFloat(), indicatorOffWidth)

        animator.duration = 300
        animator.addUpdateListener {
            val animatedValue = it.animatedValue as Float
            // Alpha is linear in width: 0.4 at the off width, 1.0 at the on width, and 0.7 halfway
            // between.
            view.alpha = 0.6f/(indicatorOnWidth-indicatorOffWidth) * (animatedValue - indicatorOffWidth) + 0.4f
            // The width is changed on the layout params, so requestLayout is needed for the change
            // to take effect.
            view.layoutParams.width = animatedValue.toInt()
            view.requestLayout()
        }
        animator.start()
    }

    fun updateList(list: List<InstructionData>?){
        dataList = list
        instructionAdapter.notifyDataSetChanged()

        // Dots show only for existing pages: two items show the first two and hide the rest, and a
        // null list leaves the dots as they were.
        dataList?.let{
            indicator0.visibility = if(it.isNotEmpty()) View.VISIBLE else View.GONE
            indicator1.visibility = if(it.size > 1) View.VISIBLE else View.GONE
            indicator2.visibility = if(it.size > 2) View.VISIBLE else View.GONE
            indicator3.visibility = if(it.size > 3) View.VISIBLE else View.GONE
        }

    }

    /**
     * The close button, the main layout and the blank page all call this; both the removal and the
     * emission wait for the fade-out to end.
     */
    fun dismiss(){
        val fadeOutAnim = AnimationUtils.loadAnimation(context, R.anim.anim_fade_out)
        fadeOutAnim.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {}
            override fun onAnimationEnd(animation: Animation?) {
                root.removeView(tutorialLayout)
                onDismissSubject.onNext(true)
            }
            override fun onAnimationRepeat(animation: Animation?) {}
        })
        tutorialLayout.startAnimation(fadeOutAnim)
    }

    fun getOnDismissObservable(): Observable<Boolean> = onDismissSubject

    inner class InstructionViewHolder(v: View) : RecyclerView.ViewHolder(v){
        val imageView: ImageView = v.findViewById(R.id.instructionImageView)
        val titleView: TextView = v.findViewById(R.id.instructionTitleView)
        val infoView: TextView = v.findViewById(R.id.instructionInfoView)
        val closeButton: TextView = v.findViewById(R.id.instructionCloseButton)
    }

    /**
     * Holds resource ids: a drawable for the image and two string resources for the title and the
     * body.
     */
    data class InstructionData(val imageId: Int, val titleId: Int, val infoId: Int)
}
