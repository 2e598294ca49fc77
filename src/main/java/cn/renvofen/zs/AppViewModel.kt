/*
 * Application-scoped view model holding two maps of page selection state, pageSelectMap and
 * localPageSelectMap, each keyed 0 to 3.
 */
package cn.renvofen.zs

import android.app.Application

import androidx.lifecycle.AndroidViewModel

import cn.renvofen.zs.ui.camera.album.PageSelectBean

import m.mifan.acase.core.viewmodel.UnPeekLiveData

class AppViewModel(application: Application) : AndroidViewModel(application) {

    var pageSelectMap = UnPeekLiveData<HashMap<Int, PageSelectBean>>()

    var localPageSelectMap = UnPeekLiveData<HashMap<Int, PageSelectBean>>()

    /**
     * Each key gets its own PageSelectBean and its own empty list, so changing one page's
     * selection does not affect another. Readers of keys 0 to 3 never get null.
     */
    init {
        pageSelectMap.value = HashMap<Int, PageSelectBean>().apply {
            this[0] = PageSelectBean(false, false, ArrayList())
            this[1] = PageSelectBean(false, false, ArrayList())
            this[2] = PageSelectBean(false, false, ArrayList())
            this[3] = PageSelectBean(false, false, ArrayList())
        }

        localPageSelectMap.value = HashMap<Int, PageSelectBean>().apply {
            this[0] = PageSelectBean(false, false, ArrayList())
            this[1] = PageSelectBean(false, false, ArrayList())
            this[2] = PageSelectBean(false, false, ArrayList())
            this[3] = PageSelectBean(false, false, ArrayList())
        }
    }

}
