/*
 * Docks actionRecPhoLy to the parent's bottom edge with a 32-pixel margin when applied to a
 * ConstraintSet.
 */
package cn.renvofen.zs.ui.camera

import androidx.constraintlayout.widget.ConstraintSet
import cn.renvofen.zs.R

internal object MapInfoConstraintUpdate : (ConstraintSet) -> Unit {
    override fun invoke(constraintSet: ConstraintSet) {
        // Clearing TOP drops any top anchor, so only the bottom constraint positions the view.
        constraintSet.clear(R.id.actionRecPhoLy, ConstraintSet.TOP)
        constraintSet.connect(
            R.id.actionRecPhoLy,
            ConstraintSet.BOTTOM,
            ConstraintSet.PARENT_ID,
            ConstraintSet.BOTTOM,
            32
        )
    }
}
