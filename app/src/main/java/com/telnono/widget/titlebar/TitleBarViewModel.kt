/*
 * Holds a title bar's adjustable properties as observable MutableLiveData fields, so changes made
 * through this ViewModel reach active observers, and as a ViewModel it survives configuration
 * changes.
 */
package com.telnono.widget.titlebar

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

// TitleBar可控制的属性
class TitleBarViewModel : ViewModel() {
    /**
     * Every field is created without a value, so reading value returns null until something sets
     * it.
     */
    val bgColor = MutableLiveData<Int>()            //背景色
    val mainTitle = MutableLiveData<String>()       //主标题
    val subTitle = MutableLiveData<String>()        //子标题
    val leftIcon = MutableLiveData<Int>()           //左图标
    val rightIcon = MutableLiveData<Int>()          //右图标
    val rightSecondIcon = MutableLiveData<Int>()    //第二个右图标
    /**
     * Visibility flags are kept apart from the icon fields, so an icon can stay set while hidden.
     */
    val showLeftIcon = MutableLiveData<Boolean>()   //是否显示左图标
    val showRightIcon = MutableLiveData<Boolean>()  //是否显示右图标
    val showRightSecondIcon = MutableLiveData<Boolean>()    //是否显示第二个右图标
    val mainTitleColor = MutableLiveData<Int>()     //主标题颜色
    val subTitleColor = MutableLiveData<Int>()      //子标题颜色
    val nightStatusBar = MutableLiveData<Boolean>() //状态栏是否为夜间模式
}
