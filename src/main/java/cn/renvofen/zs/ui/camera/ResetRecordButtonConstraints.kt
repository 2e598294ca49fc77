/*
 * Constraint edit that pins actionRecPhoLy between the bottom of viewPlayerContainer and the
 * parent's bottom, with zero margins.
 */
package cn.renvofen.zs.ui.camera

import androidx.constraintlayout.widget.ConstraintSet
import cn.renvofen.zs.R

object ResetRecordButtonConstraints : (ConstraintSet) -> Unit {
    override fun invoke(constraintSet: ConstraintSet) {
        constraintSet.apply {
            // The old bottom link is cleared first, and the top is reattached, which undoes the
            // cleared top left by ShowMapInfoConstraints.
            clear(R.id.actionRecPhoLy, ConstraintSet.BOTTOM)
            connect(R.id.actionRecPhoLy, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, 0)
            connect(R.id.actionRecPhoLy, ConstraintSet.TOP, cn.renvofen.zs.iro.R.id.viewPlayerContainer, ConstraintSet.BOTTOM, 0)
        }
    }
}
