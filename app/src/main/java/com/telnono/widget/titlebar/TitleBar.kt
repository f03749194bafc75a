/*
 * Turns an AppCompat Toolbar into a title bar with a main title, a subtitle and five icon views,
 * set up first from XML attributes and later through setter methods. The three-argument
 * constructor applies the styled attributes in a fixed order: status-bar transparency, background
 * color, texts, icons, text colors, icon visibility, status-bar text color, background alpha and
 * last the translucent status bar. Background color, alpha and status-bar handling share state
 * through mBgColor, mBgAlpha and mTransparentStatus. Several methods cast the context to Activity
 * to change its window, so the view must be created with an Activity context. The MutableLiveData
 * setters read the current value once and do not observe later changes.
 */
package com.telnono.widget.titlebar

import android.app.Activity
import android.content.Context
import android.content.res.TypedArray
import android.graphics.Color
import android.os.Build
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.MutableLiveData

/**
 * Title bar with a main title, a subtitle and several icons.
 *
 * <p>
 * If you need something more than this title bar can provide,
 * just develop another one.
 */
class TitleBar : androidx.appcompat.widget.Toolbar {
    val mMainTitle : TextView
    val mSubTitle : TextView
    val mLeftIcon : ImageView
    val mRightIcon : ImageView
    val mRightSecondIcon : ImageView
    var mLeftSecondIcon : ImageView
    var mRightThirdIcon : ImageView

    // Shared by all constructors: inflates the layout and binds the views
    init {
        // Kotlin runs this block, and then the property initializers declared further down in
        // textual order, right after the super call of whichever constructor is used and before
        // that constructor's body. Every view field is therefore bound before attributes are
        // applied, and the defaults of mTransparentStatus and mBgAlpha cannot overwrite what the
        // constructor body sets.
        val view = LayoutInflater.from(context).inflate(R.layout.widget_titlebar, this, true)
        mMainTitle = view.findViewById(R.id.tv_maintitle)
        mSubTitle = view.findViewById(R.id.tv_subtitle)
        mLeftIcon = view.findViewById(R.id.iv_left)
        mRightIcon = view.findViewById(R.id.iv_right)
        mRightSecondIcon = view.findViewById(R.id.iv_right_second)
        mLeftSecondIcon = view.findViewById(R.id.iv_left_second)
        mRightThirdIcon = view.findViewById(R.id.iv_right_third)
        initListener()
    }

    /**
     * Passes null attributes and skips attribute parsing, so the bar keeps the layout's defaults
     * plus the left icon's finish-on-click listener.
     */
    constructor(context: Context) : super(context, null)

    /**
     * Delegates with defStyleAttr 0, so no theme default style is looked up.
     */
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int)
            : super(context, attrs, defStyleAttr) {

        val array = context.obtainStyledAttributes(attrs, R.styleable.TitleBar)
        
        // Must be read before setBgColorValue, because setStatusBarColor leaves the window alone
        // when mTransparentStatus is true.
        mTransparentStatus = array.getBoolean(R.styleable.TitleBar_transparentStatus,false)
        setBgColorValue(array, R.styleable.TitleBar_bgColor)
        setTxtValue(array, mMainTitle, R.styleable.TitleBar_mainTitle)
        setTxtValue(array, mSubTitle, R.styleable.TitleBar_subTitle)
        setIconValue(array, mLeftIcon, R.styleable.TitleBar_leftIcon)
        setIconValue(array, mRightIcon, R.styleable.TitleBar_rightIcon)
        setIconValue(array, mRightSecondIcon, R.styleable.TitleBar_rightSecondIcon)
        setIconValue(array, mLeftSecondIcon, R.styleable.TitleBar_leftSecondIcon)
        setIconValue(array, mRightThirdIcon, R.styleable.TitleBar_rightThirdIcon)

        setColorValue(array,mMainTitle, R.styleable.TitleBar_mainTitleColor)
        setColorValue(array,mSubTitle, R.styleable.TitleBar_subTitleColor)

        // The left icon defaults to shown, and every other icon defaults to hidden.
        mLeftIcon.visibility = if (array.getBoolean(R.styleable.TitleBar_showLeftIcon, true)) {View.VISIBLE} else {View.GONE}
        mRightIcon.visibility = if (array.getBoolean(R.styleable.TitleBar_showRightIcon, false)) {View.VISIBLE} else {View.GONE}
        mRightSecondIcon.visibility = if (array.getBoolean(R.styleable.TitleBar_showRightSecondIcon, false)) {View.VISIBLE} else {View.GONE}
        mLeftSecondIcon.visibility = if (array.getBoolean(R.styleable.TitleBar_showLeftSecondIcon, false)) {View.VISIBLE} else {View.GONE}
        mRightThirdIcon.visibility = if (array.getBoolean(R.styleable.TitleBar_showRightThirdIcon, false)) {View.VISIBLE} else {View.GONE}

        setStatusBarTextColor(array.getBoolean(R.styleable.TitleBar_lightStatusBar, false))
        // bgAlpha is a fraction from 0 to 1, and its default of 1 is opaque. It replaces the alpha
        // of 255 that setBgColorValue applied while mBgAlpha still held its default of 100.
        setBgAlpha(array.getFloat(R.styleable.TitleBar_bgAlpha, 1f))
        setTransparentStatus(array.getBoolean(R.styleable.TitleBar_transparentStatus,false))
        array.recycle()
    }

    /**
     * By default a click on the left icon finishes the hosting Activity, and setOnLeftIconClick
     * replaces this listener. If the context is not an Activity, the cast throws
     * ClassCastException on click.
     */
    fun initListener() {
        mLeftIcon.setOnClickListener {
            (context as Activity).finish()
        }
    }

    /**
     * A resource id above 0 sets the image and makes the view visible. When the attribute is
     * absent (id 0), btn_back is used and visibility is not touched.
     */
    fun setIconValue(array:TypedArray , imageView:ImageView , resid:Int){
        val iconId = array.getResourceId(resid , 0)
        if(iconId > 0){
            imageView.setImageResource(iconId)
            imageView.visibility = View.VISIBLE
        }else{
            imageView.setImageResource(R.drawable.btn_back)
        }
    }


    /**
     * A string-resource reference is resolved through the context; otherwise the raw attribute
     * string is used, which is null when the attribute is absent and leaves the text empty.
     */
    fun setTxtValue(array:TypedArray , txtView:TextView , resid:Int){
        val txtId = array.getResourceId(resid , 0)
        if(txtId > 0){
            txtView.text = context.getString(txtId)
        }else{
            txtView.text = array.getString(resid)
        }
    }

    /**
     * Accepts either a color resource reference or a literal such as "#FF0000"; Color.parseColor
     * throws IllegalArgumentException on malformed text. A result of 0 means leave the text color
     * as it is, so fully transparent 0x00000000 cannot be set this way.
     */
    fun setColorValue(array:TypedArray , txtView:TextView , resid:Int){
        val colorId = array.getResourceId(resid , 0)
        var color = 0
        if(colorId > 0){
            color = context.resources.getColor(colorId)
        }else{
            val colorStr = array.getString(resid)
            if(!TextUtils.isEmpty(colorStr)){
                color = Color.parseColor(colorStr)
            }
        }
        if(color != 0) {
            txtView.setTextColor(color)
        }
    }

    /**
     * Uses the same lookup as setColorValue but applies the result even when it is 0. With no
     * bgColor attribute, the background becomes transparent, and from Lollipop on the status bar
     * is colored 0 unless transparent status is set.
     */
    fun setBgColorValue(array:TypedArray , resid:Int){
        val colorId = array.getResourceId(resid , 0)
        var color = 0
        if(colorId > 0){
            color = context.resources.getColor(colorId)
        }else{
            val colorStr = array.getString(resid)
            if(!TextUtils.isEmpty(colorStr)){
                color = Color.parseColor(colorStr)
            }
        }
        mBgColor = color
        setBackgroundColor(color)
        // Converts the percentage to 0..255, so 50 gives 0.5 * 255 = 127. During construction
        // mBgAlpha is still 100, giving 255.
        background.alpha = ((mBgAlpha / 100f)* 0xFF).toInt()
        // Window.statusBarColor exists only from API 21.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setStatusBarColor(color)
        }
    }

    /**
     * Holds the last background color applied by setBgColorValue or setBgColor and stays null
     * until one of them runs.
     */
    var mBgColor:Int? = null
    fun setStatusBarColor(color:Int){
        if(!mTransparentStatus) {
            context.run {
                val window = (this as Activity).window
                // The status bar color only takes effect with FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS
                // set and FLAG_TRANSLUCENT_STATUS cleared.
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
                window.statusBarColor = color
                setStatusBarAlpha()
            }
        }

    }

    /**
     * Set by setTransparentStatus or the transparentStatus attribute; while true,
     * setStatusBarColor does not touch the window.
     */
    var mTransparentStatus = false
    /**
     * Background opacity as a percentage from 0 to 100, reapplied when the color changes; no
     * clamping is done.
     */
    var mBgAlpha = 100
    fun setStatusBarAlpha(){
    }

    /**
     * Replaces the alpha byte of baseColor: the fraction is scaled to 0..255, clamped and shifted
     * into the top 8 bits, and + acts like or because the bits never overlap. For example, 0.5
     * with 0xFF3366CC gives 127, so the result is 0x7F3366CC.
     */
    fun getColorWithAlpha(alpha: Float, baseColor: Int): Int {
        val alphaPart = Math.min(255, Math.max(0, (alpha * 255).toInt())) shl 24
        val rgb = 0x00ffffff and baseColor
        return alphaPart + rgb
    }

    /**
     * 设置状态栏字体颜色
     * @param lightStatusBar 为true时, 状态栏字体及图标颜色设置为深色，
     * 反之为浅色
     */
    fun setStatusBarTextColor(lightStatusBar: Boolean){
        val activity = context as Activity
        // Starts from the current flags so that other system UI flags survive. Below API 23 only
        // LAYOUT_STABLE is added, because the light-status-bar flag does not exist there.
        var flag = activity.window.decorView.systemUiVisibility
        //低于M的版本切状态栏设置失效
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flag = if (lightStatusBar) {
                flag or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            } else {
                flag  and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
            }
        }
        flag = flag or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        activity.window.decorView.systemUiVisibility = flag
    }

    /**
     * 返回设置主标题的方法
     * @param mainTitle 主标题文字
     */
    fun setMainTitle(mainTitle : MutableLiveData<String>){
        // A null value leaves the title unchanged; any other value shows it and sets its text.
        if(mainTitle.value != null){
            mMainTitle.visibility = View.VISIBLE
            mMainTitle.text = mainTitle.value
        }
    }

    /**
     * 返回设置副标题的方法
     * @param subTitle 副标题文字
     */
    fun setSubTitle(subTitle : MutableLiveData<String>){
        if(subTitle.value != null){
            mSubTitle.visibility = View.VISIBLE
            mSubTitle.text = subTitle.value
        }
    }

    /**
     * 返回设置是否显示返回键
     * @param showLeftIcon true为显示按钮；false为隐藏按钮
     */
    fun setShowLeftIcon(showLeftIcon : MutableLiveData<Boolean>){
        // Only an explicit false hides the icon, and null leaves it visible. In setShowSubTitle it
        // is the other way round: only true shows the view.
        mLeftIcon.visibility = if (showLeftIcon.value == false) {View.GONE}else{View.VISIBLE}
    }

    /**
     * Expects View.VISIBLE, View.INVISIBLE or View.GONE.
     */
    fun setLeftIconVisibility(visibility: Int) {
        mLeftIcon.visibility = visibility
    }

    fun setLeftIconSecondVisible(visibility: Int) {
        mLeftSecondIcon.visibility = visibility
    }

    fun setRightIconThirdVisible(visibility: Int) {
        mRightThirdIcon.visibility = visibility
    }

    /**
     * @param show 设置是否显示副标题
     */
    fun setShowSubTitle(show : MutableLiveData<Boolean>){
        mSubTitle.visibility = if(show.value == true){View.VISIBLE}else{View.GONE}
    }

    fun setSubTitleVisibility(visibility: Int) {
        mSubTitle.visibility = visibility
    }

    /**
     * @param show 设置是否显示右上按钮
     */
    fun setShowRightIcon(show : MutableLiveData<Boolean>){
        mRightIcon.visibility = if(show.value == true){View.VISIBLE}else{View.GONE}
    }

    fun setRightIconVisibility(visibility: Int) {
        mRightIcon.visibility = visibility
    }

    /**
     * 设置是否显示另一个右上按钮
     * @param show 为true显示，false隐藏
     */
    fun setShowRightSecondIcon(show : MutableLiveData<Boolean>){
        mRightSecondIcon.visibility = if(show.value == true){View.VISIBLE}else{View.GONE}
    }

    fun setRightSecondIconVisibility(visibility: Int) {
        mRightSecondIcon.visibility = visibility
    }


    /**
     * 设置左上按钮的显示图片
     * @param leftIcon 显示图片资源
     */
    fun setLeftIcon(leftIcon:MutableLiveData<Int>){
        // A null value does nothing. Otherwise the value is used as a drawable resource id and the
        // icon is shown, whatever the show setting was.
        if(leftIcon.value != null) {
            mLeftIcon.visibility = View.VISIBLE
            mLeftIcon.setImageResource(leftIcon.value!!)
        }
    }
    
    /**
     * 设置右上按钮的显示图片
     * @param icon 显示图片资源
     */
    fun setRightIcon(icon:MutableLiveData<Int>){
        if(icon.value != null) {
            mRightIcon.visibility = View.VISIBLE
            mRightIcon.setImageResource(icon.value!!)
        }
    }

    /**
     * 设置另一个右上按钮的显示图片
     * @param icon 显示图片资源
     */
    fun setRightSecondIcon(icon: MutableLiveData<Int>){
        if(icon.value != null) {
            mRightSecondIcon.visibility = View.VISIBLE
            mRightSecondIcon.setImageResource(icon.value!!)
        }
    }

    /**
     * 设置标题栏背景颜色
     * @param color 颜色值
     */
    fun setBgColor(color: MutableLiveData<Int>){
        // Reapplies mBgAlpha after the color change, so 40 percent gives alpha 102. Unlike
        // setBgColorValue, this leaves the status bar color unchanged.
        if(color.value != null){
            mBgColor = color.value
            setBackgroundColor(color.value!!)

            background.alpha = ((mBgAlpha / 100f)* 0xFF).toInt()
        }
    }

    /**
     * 设置图标颜色
     * @param color 颜色值
     */
    fun setIconColor(color: MutableLiveData<Int>){
        // Tints all five icons, hidden ones included.
        if(color.value != null) {
            mLeftIcon.setColorFilter(color.value!!)
            mLeftSecondIcon.setColorFilter(color.value!!)
            mRightIcon.setColorFilter(color.value!!)
            mRightSecondIcon.setColorFilter(color.value!!)
            mRightThirdIcon.setColorFilter(color.value!!)
        }
    }
    /**
     * 设置主标题文字颜色
     * @param color 颜色值
     */
    fun setMainTitleColor(color: MutableLiveData<Int>){
        if(color.value != null){
            mMainTitle.setTextColor(color.value!!)
        }
    }
    /**
     * 设置副标题文字颜色
     * @param color 颜色值
     */
    fun setSubTitleColor(color: MutableLiveData<Int>){
        if(color.value != null){
            mSubTitle.setTextColor(color.value!!)
        }
    }

    /**
     * 设置返回按钮的监听器
     * @param handler View.OnClickListener的实现类
     */
    fun setOnLeftIconClick(handler: View.OnClickListener){
        // Replaces the default finish-Activity listener; the handler receives the icon view as the
        // clicked view.
        mLeftIcon.setOnClickListener{
            handler.onClick(mLeftIcon)
        }
    }

    fun setOnLeftSecondIconClick(handler: View.OnClickListener) {
        mLeftSecondIcon.setOnClickListener{
            handler.onClick(mLeftSecondIcon)
        }
    }

    /**
     * 设置右上边按钮被点击后的监听器
     * @param handler View.OnClickListener的实现类
     */
    fun setOnRightIconClick(handler: View.OnClickListener){
        mRightIcon.setOnClickListener{
            handler.onClick(mRightIcon)
        }
    }

    /**
     * 设置另一个右上按钮被点击后的监听器
     * @param handler View.OnClickListener的实现类
     */
    fun setOnRightSecondIconClick(handler: View.OnClickListener){
        mRightSecondIcon.setOnClickListener{
            handler.onClick(mRightSecondIcon)
        }
    }

    fun setOnRightThirdIconClick(handler: View.OnClickListener){
        mRightThirdIcon.setOnClickListener{
            handler.onClick(mRightThirdIcon)
        }
    }

    /**
     * 设置状态栏字体颜色
     * @param boo 传入boolean值确定字体颜色，为true表示为深色图标，反之为浅色图标
     */
    fun setLightStatusBar(boo: MutableLiveData<Boolean>){
        // A null value leaves the window flags unchanged; true gives dark status-bar icons.
        if(boo.value != null){
            setStatusBarTextColor(boo.value!!)
        }
    }

    /**
     * 设置背景的透明度
     * @param alpha 传入的透明度
     */
    fun setBgAlpha(alpha: Float){
        // Takes a fraction, so 0.5 gives a background alpha of 127 and stores 50. When there is no
        // background drawable yet, only mBgAlpha is stored, and setBgColor applies it later.
        background?.alpha = (0xFF * alpha).toInt()
        mBgAlpha = (alpha * 100).toInt()
        setStatusBarAlpha()
    }

    /**
     * 设置背景的透明度
     * @param alpha 传入的透明度
     */
    fun setBgAlpha(alpha: Int){
        // Takes a percentage, so 40 gives (40 / 100) * 255 = 102.
        background?.alpha = ((alpha / 100f)* 0xFF).toInt()
        mBgAlpha = alpha
        setStatusBarAlpha()
    }

    /**
     * 设置状态栏是否透明
     * @param boo true为整体背景透明，false不透明
     */
    fun setTransparentStatus(boo : Boolean){
        mTransparentStatus = boo
        if(boo){
            // Adds the status-bar height to the top padding so the content stays below the
            // translucent status bar. Each call with true adds it again, while false only updates
            // the field and removes neither the padding nor the window flag.
            setPadding(paddingLeft, paddingTop + getStatusBarHeight(context),paddingRight,paddingBottom)
            (context as Activity).window.apply {
                addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            }
        }
    }

    fun getStatusBarHeight(context: Context): Int{
        val resource = context.resources
        // Looks up the platform dimension by name. If it is missing, getIdentifier returns 0 and
        // getDimensionPixelSize throws Resources.NotFoundException.
        val resourceId = resource.getIdentifier("status_bar_height","dimen" ,"android")
        return resource.getDimensionPixelSize(resourceId)
    }

}
