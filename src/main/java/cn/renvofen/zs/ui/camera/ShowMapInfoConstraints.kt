/*
 * Constraint edit that drops the top anchor of actionRecPhoLy and pins its bottom to the parent's
 * bottom with a 32 px margin. ResetRecordButtonConstraints restores the top link.
 */
package cn.renvofen.zs.ui.camera

import androidx.constraintlayout.widget.ConstraintSet
import cn.renvofen.zs.R

object ShowMapInfoConstraints : (ConstraintSet) -> Unit {
    override fun invoke(constraintSet: ConstraintSet) {
        constraintSet.apply {
            clear(R.id.actionRecPhoLy, ConstraintSet.TOP)
            connect(R.id.actionRecPhoLy, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, 32)
        }
    }
}
