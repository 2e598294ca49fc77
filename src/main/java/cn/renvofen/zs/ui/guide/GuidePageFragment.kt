/*
 * Shows a two-page guide in a ViewPager and reacts to clicks through Presenter.onItemClick, which
 * takes a page position. A click on page 0 moves the pager to page 1. A click on page 1 clears the
 * first-start flag on App.sInstance and opens the system Wi-Fi settings for a result. When that
 * request code comes back, onActivityResult navigates by action_home.
 */
package cn.renvofen.zs.ui.guide

import android.content.Intent
import android.util.Log
import androidx.navigation.Navigation
import androidx.viewpager.widget.ViewPager
import cn.renvofen.zs.App
import cn.renvofen.zs.R
import cn.renvofen.zs.ui.BaseFragment

class GuidePageFragment: BaseFragment() {
   companion object {
      /**
       * This is the only request code onActivityResult acts on, so any other result returning here
       * is ignored.
       */
      private const val REQUEST_CODE_WIFI = 1026
   }

   inner class Presenter {
      fun onItemClick(position: Int) {
         when (position) {
            // 第一页去连接设备
            0 -> {
               requireView().findViewById<ViewPager>(R.id.guideViewPage).currentItem = 1
            }
            // 第二页跳转到WIFI界面
            1 -> {
               App.sInstance.setStartAppFirst(false)
               val intent = Intent(android.provider.Settings.ACTION_WIFI_SETTINGS)
               startActivityForResult(intent, REQUEST_CODE_WIFI)
            }
         }
      }
   }

   override fun layout(): Int {
      return R.layout.fragment_guide_page
   }

   override fun onViewInit() {
      super.onViewInit()
      val viewPager = requireView().findViewById<ViewPager>(R.id.guideViewPage)
      val presenter = Presenter()
      // The adapter gets the presenter, which is how page clicks reach onItemClick.
      val adapter = GuidePageAdapter(this, presenter)
      viewPager.adapter = adapter

   }

   override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
      super.onActivityResult(requestCode, resultCode, data)
      Log.d("123->", "GuidePageFragment onActivityResult")
      when(requestCode) {
         // resultCode is not checked, so leaving the Wi-Fi screen in any way leads to action_home.
         REQUEST_CODE_WIFI -> {
            val viewPager = requireView().findViewById<ViewPager>(R.id.guideViewPage)
            val controller = Navigation.findNavController(viewPager)
            controller.navigate(R.id.action_home)
         }
      }
   }
}
