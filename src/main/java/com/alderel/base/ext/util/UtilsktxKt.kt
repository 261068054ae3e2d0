/*
 * Small Kotlin extensions for Android screens: Flow error handling and collection, a coroutine
 * countdown timer, dp and sp conversion, click throttling, AndroidViewModel creation and
 * parent-aware LayoutParams. The helpers are independent and share no state. Conversions read the
 * system display metrics. The ViewModel helpers go through ViewModelProvider with the
 * application-backed factory.
 */
package com.alderel.base.ext.util

import android.content.res.Resources
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModelProvider

import com.darket.dexun.wifi.IILLillIlILliLIlIiLllIIiLiIlILLIILiLIIil

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onEach

/**
 * 给 Flow 添加一个错误捕获
 */
fun <T> Flow<T>.catchError(bloc: (Throwable) -> Unit): Flow<T> {
    // catch only sees upstream failures; after bloc runs the flow completes normally, without
    // rethrowing.
    return catch { bloc(it) }
}

/**
 * 倒计时：从 total 开始每秒递减到 0，每次回调 onTick，结束时回调 onFinish
 */
fun countDownCoroutines(
    total: Int,
    onTick: (Int) -> Unit,
    onFinish: (() -> Unit),
    scope: CoroutineScope = GlobalScope
): Job {
    // The range includes 0, so total = 3 emits 3, 2, 1, 0, about four seconds in all. A negative
    // total emits nothing and goes straight to onFinish.
    return flow {
        for (i in total downTo 0) {
            emit(i)
            delay(1000)
        }
    }
        .flowOn(Dispatchers.Default) // 指定在这个范围内是在异步线程中运行
        .onCompletion {
            // onCompletion also runs when the job is cancelled or fails, so onFinish fires then
            // too.
            onFinish.invoke()
        }
        .onEach {
            // The later flowOn(Main) moves onCompletion and onEach onto the main thread, while the
            // emitter and delay stay on Default.
            onTick.invoke(it)
        }
        .flowOn(Dispatchers.Main) // 在其范围上面的是在异步线程中运行，它是则是在 Main 主线程中运行
        .launchIn(scope)
}

/**
 * int转换成dp像素值
 */
val Int.dp
    get() = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, toFloat(), Resources.getSystem().displayMetrics
    ).toInt()

/**
 * Unlike Int.dp, the result keeps its fraction. At density 2.75, 10.dp gives 27, while 10f.dp
 * gives 27.5.
 */
val Float.dp
    get() = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, this, Resources.getSystem().displayMetrics
    )
/**
 * int转换成sp像素值
 */
val Int.sp
    get() = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_SP, toFloat(), Resources.getSystem().displayMetrics
    ).toInt()

/**
 * This uses the system font scale rather than any per-activity configuration.
 */
val Float.sp
    get() = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_SP, this, Resources.getSystem().displayMetrics
    )

/**
 * 收集 Flow 的每个值交给 bloc 处理，其中的异常直接忽略
 */
suspend fun <T> Flow<T>.next(
    bloc: suspend (T) -> Unit
) {
    catch { }.collect {
        // catch sits upstream of collect, so an exception thrown by bloc itself still propagates
        // to the caller.
        bloc(it)
    }
}

/**
 * 构建一个防抖动的点击方法，在一定时间内，只能触发一次
 * @param delayMillis 防抖时间
 * @param onClick 点击事件回调

 */
fun View.setThrottleListener(delayMillis: Long = 1000L, onClick: () -> Unit) {
    // onClick runs first, then the view stops taking clicks for delayMillis, so repeat taps in
    // that window are dropped.
    setOnClickListener {
        onClick()
        isClickable = false
        postDelayed({ isClickable = true }, delayMillis)
    }
}

/**
 * 通过 AndroidViewModelFactory 创建 AndroidViewModel
 */
fun <T : AndroidViewModel> AppCompatActivity.createAndroidVM(name: Class<T>): T {
    // The instance is scoped to the activity's viewModelStore, so every call with the same class
    // returns the same object.
    return ViewModelProvider(
        viewModelStore,
        ViewModelProvider.AndroidViewModelFactory.getInstance(application),
    ).get(name)
}

@Throws(Exception::class)
fun <T : AndroidViewModel> Fragment.createAndroidVM(name: Class<T>): T {
    // A fragment that is not attached has no activity, so this throws instead of building a
    // factory.
    val activity = activity ?: throw Exception(
        IILLillIlILliLIlIiLllIIiLiIlILLIILiLIIil.iLIIiLlLLlIIlIiiiLlLlLliiLiIliiIiliiilL(
        byteArrayOf(
        27,
        10,
        14,
        10,
        14,
        5,
        69,
        64,
        11,
        8,
        10,
        25
        ),
        byteArrayOf(
        -1,
        -1,
        -1,
        -1,
        -1,
        -1,
        -1,
        -1,
        -1,
        -1,
        -1,
        -1
        )
        )
        )
    // The store is the fragment's own, so the ViewModel lives with the fragment; the activity
    // supplies only the application.
    return ViewModelProvider(
        viewModelStore,
        ViewModelProvider.AndroidViewModelFactory.getInstance(activity.application),
    ).get(name)
}

/**
 * 按父布局的类型生成对应的 LayoutParams，父布局不是 ViewGroup 时交给 function 生成
 */
fun View.generateLayoutParams(
    width: Int,
    height: Int,
    function: ((w: Int, h: Int) -> ViewGroup.LayoutParams?)? = null
): ViewGroup.LayoutParams? {
    // The specific layouts must be checked before the general ViewGroup case, since each of them
    // is a ViewGroup too.
    return when (val parent = this.parent) {
        is LinearLayout -> {
            LinearLayout.LayoutParams(width, height)
        }

        is RelativeLayout -> {
            RelativeLayout.LayoutParams(width, height)
        }

        is FrameLayout -> {
            FrameLayout.LayoutParams(width, height)
        }

        is ConstraintLayout -> {
            ConstraintLayout.LayoutParams(width, height)
        }

        is ViewGroup -> {
            ViewGroup.LayoutParams(width, height)
        }

        else -> {
            // Reached when the view has no parent or the parent is not a ViewGroup; with no
            // function this returns null.
            function?.invoke(width, height)
        }
    }
}
