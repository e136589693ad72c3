/*
 * Places the surfaces of registered video views on screen inside one AbsoluteLayout, which is
 * attached to the activity's decor view on first use. Callers register a view with addView, then
 * call setViewBounds, which runs on the UI thread and either moves an attached surface or attaches
 * it with a holder callback. A one-permit Semaphore guards the views list against concurrent
 * changes.
 */
package com.telbelix.photon.video

import android.app.Activity
import android.util.Log
import android.view.SurfaceHolder
import android.view.ViewGroup
import android.widget.AbsoluteLayout
import java.util.ArrayList
import java.util.concurrent.Semaphore

/**
 * Helper class for managing Views within an Activity.
 */
class ViewManager(val activity: Activity) {
    private val TAG = "[PV] [VM]"

    /**
     * setViewBounds0 ignores any view not in this list, so addView must come before setViewBounds.
     */
    private val views = ArrayList<View>()
    private val lock = Semaphore(1)
    /**
     * Stays null until the first placement, so removeView skips detaching before then.
     */
    var viewInserter: AbsoluteLayout? = null

    fun addView(v: View) {
        lock.acquire()
        Log.i(TAG, String.format("Adding View %s", v.surface))
        views.add(v)
        lock.release()
    }

    fun removeView(v: View) {
        Log.i(TAG, String.format("Removing View %s", v.surface))
        lock.acquire()
        views.remove(v)
        if (viewInserter != null) {
            // The detach is posted to the UI thread, so it may run after the lock is released.
            activity.runOnUiThread { viewInserter!!.removeView(v.surface) }
        }
        lock.release()
    }



    fun setViewBounds(v: View, x:Int, y:Int,w:Int,h:Int, order:Int)
    {
        // A zero width or height skips the whole call; for example, w=0, h=300 leaves the current
        // layout unchanged.
        if (w!=0&&h!=0) {
            activity.runOnUiThread {
                // Acquiring here blocks the UI thread while another thread is inside addView or
                // removeView.
                lock.acquire()
                setViewBounds0(v, x, y, w, h, order)
                lock.release()
            }
        }
    }
    private fun setViewBounds0(view: View, x: Int, y: Int, w: Int, h: Int, order: Int) {
        Log.i(TAG, String.format(
                "setViewBounds %s on ui thread %d %d %d %d %d",
                view.surface.toString(),
                x,
                y,
                w,
                h,
                order
        ))

        // The layout is created and attached before the registration check below, so even a
        // rejected view triggers it.
        val rootView = activity.window?.decorView as ViewGroup
        if (viewInserter == null) {
            viewInserter = AbsoluteLayout(activity)
            rootView.addView(viewInserter)
        }

        var exists = false
        if (!views.contains(view)) {
            Log.e(TAG, "Unknown view " + view.surface)
            return
        }
        // Scanning the layout's children decides between moving the surface and attaching it.
        for (i in 0 until viewInserter!!.childCount) {
            val child = viewInserter!!.getChildAt(i)
            if (child == view.surface) {
                exists = true
                break
            }
        }

        val params = AbsoluteLayout.LayoutParams(w, h, x, y)
        if (exists) {
            viewInserter!!.updateViewLayout(view.surface, params)
            Log.i(TAG, String.format(
                    "SurfaceView %s updated: pos %s %s, size %sx%s ",
                    view,
                    x,
                    y,
                    w,
                    h
            ))
        } else {
            view.surface.holder.addCallback(object : SurfaceHolder.Callback {
                override fun surfaceCreated(holder: SurfaceHolder) {
                    Log.i(TAG, "SurfaceHolder.Callback.surfaceCreated " + holder.surface)
                }

                override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
                    Log.i(TAG, "SurfaceHolder.Callback.surfaceChanged " + holder.surface + " " + width + " " + height)
                    // Fixes the buffer to the reported size, then hands the surface to the view;
                    // this runs again on each later size change.
                    holder.setFixedSize(width, height)
                    view.onAvailable(holder.surface, width, height)
                }

                override fun surfaceDestroyed(holder: SurfaceHolder) {
                    Log.i(TAG, "SurfaceHolder.Callback.surfaceDestroyed " + holder.surface)
                }
            })
            viewInserter!!.addView(view.surface, params)
            // Draws the surface above the window's other content.
            view.surface.setZOrderOnTop(true)
            Log.i(TAG, String.format(
                    "SurfaceView %s added to activity at pos %s %s, size %sx%s ",
                    view.surface,
                    x,
                    y,
                    w,
                    h
            ))
        }
    }
}
