/*
 * Stretches actionRecPhoLy between the bottom of viewPlayerContainer and the parent's bottom, both
 * with zero margin, when applied to a ConstraintSet.
 */
package cn.renvofen.zs.ui.camera

import androidx.constraintlayout.widget.ConstraintSet
import cn.renvofen.zs.R

internal object ViewClickConstraintUpdate : (ConstraintSet) -> Unit {
    override fun invoke(constraintSet: ConstraintSet) {
        // Resets the bottom anchor so any earlier margin, such as 32, is replaced by 0.
        constraintSet.clear(R.id.actionRecPhoLy, ConstraintSet.BOTTOM)
        constraintSet.connect(
            R.id.actionRecPhoLy,
            ConstraintSet.BOTTOM,
            ConstraintSet.PARENT_ID,
            ConstraintSet.BOTTOM,
            0
        )
        constraintSet.connect(
            R.id.actionRecPhoLy,
            ConstraintSet.TOP,
            cn.renvofen.zs.iro.R.id.viewPlayerContainer,
            ConstraintSet.BOTTOM,
            0
        )
    }
}
