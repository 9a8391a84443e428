package com.pelvafen;

/**
 * BaseActivity的另一个名字（登录页、问题列表使用）
 */
public abstract class BaseActivityNoSwipe extends BaseActivity {
}
