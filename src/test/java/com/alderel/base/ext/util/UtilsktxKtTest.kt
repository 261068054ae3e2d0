/*
 * Checks the Kotlin extension helpers under Robolectric: flow error handling, a main-thread
 * countdown, dp and sp conversion, click throttling, AndroidViewModel creation and layout params
 * chosen by parent type. Tests that post work to the main thread run it by idling the shared
 * shadow looper. Each test builds its own activity or views.
 */
package com.alderel.base.ext.util

import android.app.Activity
import android.os.Looper
import android.view.*
import android.widget.*
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.*
import kotlinx.coroutines.flow.*
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric.buildActivity
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class UtilsktxKtTest {
    /**
     * Work posted to the main thread runs only when a test idles this shadow looper.
     */
    private val mainLooper = shadowOf(Looper.getMainLooper())
    /**
     * One shared instance, so assertSame can prove the very throwable reached the block.
     */
    private val error = IllegalStateException()
    private val model = AndroidViewModel::class.java

    @Test
    fun catchErrorHandsTheThrowableToTheBlock() = runBlocking {
        var caught: Throwable? = null
        // The value emitted before the throw still reaches toList, and the call returns normally.
        assertEquals(listOf(1), flow { emit(1); throw error }.catchError { caught = it }.toList())
        assertSame(error, caught)
    }

    @Test
    fun countDownTicksOnTheMainThreadThenFinishesOnce() {
        val ticks = mutableListOf<Int>()
        var finished = 0
        countDownCoroutines(2, {
            assertSame(Looper.getMainLooper(), Looper.myLooper())
            ticks += it
        }, { finished++ })
        // Polls up to 200 times, sleeping 50 ms each, because ticks arrive off the test thread and
        // run only when the looper is idled.
        for (i in 1..200) if (finished == 0) { Thread.sleep(50); mainLooper.idle() }
        // Counting down from 2 gives three ticks: 2, 1 and 0.
        assertEquals(listOf(2, 1, 0), ticks)
        assertEquals(1, finished)
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    fun dpAndSpFollowTheSystemDisplayMetrics() {
        // At xxhdpi the density is 3, so 10 becomes 30 and 1.5f becomes 4.5f; sp matches under the
        // default font scale of 1.
        assertEquals(30, 10.dp)
        assertEquals(4.5f, 1.5f.dp, 0f)
        assertEquals(30, 10.sp)
        assertEquals(4.5f, 1.5f.sp, 0f)
    }

    @Test
    fun nextHandsOnEachValueAndDropsTheError() = runBlocking {
        val values = mutableListOf<Int>()
        // next returns normally, though the flow throws after two values.
        flow { emit(1); emit(2); throw error }.next { values += it }
        assertEquals(listOf(1, 2), values)
    }

    @Test
    fun throttleListenerDropsASecondClickWithinTheDelay() {
        val view = View(buildActivity(Activity::class.java).setup().get())
        (view.context as Activity).setContentView(view)
        var clicks = 0
        view.setThrottleListener(500L) { clicks++ }
        // A down and up at the same point make a click; idling runs anything posted to the main
        // looper.
        val tap = {
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1f, 1f, 0))
            mainLooper.idle()
        }
        tap()
        tap()
        assertEquals(1, clicks)
        // Moving the looper clock past the full 500 ms delay lets the third tap count.
        mainLooper.idleFor(Duration.ofMillis(500))
        tap()
        assertEquals(2, clicks)
    }

    @Test
    fun activityCreatesItsOwnAndroidViewModel() {
        val activity = buildActivity(AppCompatActivity::class.java).setup().get()
        // Same instance, so the helper reuses the activity's stored model.
        assertSame(ViewModelProvider(activity).get(model), activity.createAndroidVM(model))
    }

    @Test
    fun fragmentCreatesAnAndroidViewModelOnlyWhenAttached() {
        val fragment = Fragment()
        buildActivity(AppCompatActivity::class.java).setup().get()
            .supportFragmentManager.beginTransaction().add(fragment, null).commitNow()
        assertSame(ViewModelProvider(fragment).get(model), fragment.createAndroidVM(model))
        val e = assertThrows(Exception::class.java) { Fragment().createAndroidVM(model) }
        // Exact class check: a plain Exception, not a subclass.
        assertEquals(Exception::class.java, e.javaClass)
    }

    @Test
    fun layoutParamsFollowTheParentType() {
        val context = buildActivity(Activity::class.java).get()
        // The child is added first, so its parent's type decides the params class.
        fun paramsIn(parent: ViewGroup) = View(context).also { parent.addView(it) }.generateLayoutParams(1, 2)!!.javaClass
        assertEquals(LinearLayout.LayoutParams::class.java, paramsIn(LinearLayout(context)))
        assertEquals(RelativeLayout.LayoutParams::class.java, paramsIn(RelativeLayout(context)))
        assertEquals(FrameLayout.LayoutParams::class.java, paramsIn(FrameLayout(context)))
        assertEquals(ConstraintLayout.LayoutParams::class.java, paramsIn(ConstraintLayout(context)))
        // GridLayout matches none of the known types and falls back to ViewGroup.LayoutParams.
        assertEquals(ViewGroup.LayoutParams::class.java, paramsIn(GridLayout(context)))
        val own = ViewGroup.LayoutParams(1, 2)
        // A view with no parent takes the factory's result as is.
        assertSame(own, View(context).generateLayoutParams(1, 2) { _, _ -> own })
        // With no parent and no factory, the result is null.
        assertNull(View(context).generateLayoutParams(1, 2))
    }
}
