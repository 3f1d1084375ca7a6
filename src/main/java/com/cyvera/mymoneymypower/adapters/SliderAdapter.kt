/*
 * Pages through slider images, where each page is an inflated slider layout whose image Picasso
 * loads from the slide's name.
 */
package com.cyvera.mymoneymypower.adapters

import android.content.Context
import android.support.v4.view.PagerAdapter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.cyvera.mymoneymypower.R
import com.cyvera.mymoneymypower.models.SliderModel
import com.squareup.picasso.Picasso

import java.util.ArrayList

class SliderAdapter(private val context: Context, private val slides: ArrayList<SliderModel>) : PagerAdapter() {

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }

    override fun getCount(): Int {
        return slides.size
    }

    /**
     * The inflated view itself is returned as the page key, which is why isViewFromObject compares
     * by equality and destroyItem can remove it directly.
     */
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val slide = LayoutInflater.from(context).inflate(R.layout.slider, container, false)
        Picasso.get().load("http://cdn.example//admin/app/sliders/${slides[position].name}")
                .into(slide.findViewById<ImageView>(R.id.ivSlide))
        // Inserting at index 0 puts the new page first among the container's children.
        container.addView(slide, 0)

        return slide
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view == obj
    }
}
