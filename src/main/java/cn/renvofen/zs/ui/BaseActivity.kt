package cn.renvofen.zs.ui

import androidx.appcompat.app.AppCompatActivity

/**
 * The app's activities.
 */
abstract class BaseActivity : AppCompatActivity()
