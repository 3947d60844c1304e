// Stand-in for me.yokeyword.fragmentation.SupportActivity (the Fragmentation library, which no
// registry here serves). Not the library: a small fragment stack written from the app's calls.
// The stack is the activity's SupportFragments in the fragment manager's order, so it survives
// recreation with no state of its own: the last one is the top and the only one shown.
package me.yokeyword.fragmentation

import androidx.appcompat.app.AppCompatActivity
import me.yokeyword.fragmentation.anim.FragmentAnimator

open class SupportActivity : AppCompatActivity() {

    /** Screens switch at once in this stand-in, so the animator is only accepted. */
    fun setFragmentAnimator(animator: FragmentAnimator) {}

    fun loadRootFragment(containerId: Int, fragment: SupportFragment) = rewind(0, fragment, containerId)

    fun <T : SupportFragment> findFragment(cls: Class<T>): T? = stack().filterIsInstance(cls).lastOrNull()

    fun start(fragment: SupportFragment) = rewind(stack().size, fragment)

    /** The root is never popped; a back press finishes the activity instead. */
    fun pop() {
        val size = stack().size
        if (size > 1) rewind(size - 1, null)
    }

    fun popTo(targetFragmentClass: Class<*>, includeTargetFragment: Boolean) {
        val keep = keepUpTo(targetFragmentClass, includeTargetFragment) ?: return
        if (keep < stack().size) rewind(keep, null)
    }

    fun startWithPopTo(fragment: SupportFragment, targetFragmentClass: Class<*>, includeTargetFragment: Boolean) =
        rewind(keepUpTo(targetFragmentClass, includeTargetFragment) ?: stack().size, fragment)

    override fun onBackPressed() {
        val stack = stack()
        when {
            stack.lastOrNull()?.onBackPressedSupport() == true -> {}
            stack.size > 1 -> stack.last().pop()
            else -> super.onBackPressed()
        }
    }

    internal fun stack(): List<SupportFragment> =
        supportFragmentManager.fragments.filterIsInstance<SupportFragment>()

    /** How many fragments stay below the last one of [cls] (or with it); null if there is none. */
    private fun keepUpTo(cls: Class<*>, includeTarget: Boolean): Int? {
        val index = stack().indexOfLast { cls.isInstance(it) }
        return if (index < 0) null else if (includeTarget) index else index + 1
    }

    /**
     * Keeps the bottom [keep] fragments and removes the rest; then adds [fragment] on top, hiding the
     * one below it, or with no fragment shows the new top again. Runs at once.
     */
    private fun rewind(keep: Int, fragment: SupportFragment?, containerId: Int = stack().last().id) {
        val stack = stack()
        val below = stack.getOrNull(keep - 1)
        val transaction = supportFragmentManager.beginTransaction()
        stack.drop(keep).forEach { transaction.remove(it) }
        if (fragment != null) {
            transaction.add(containerId, fragment, fragment.javaClass.name)
            below?.let { transaction.hide(it) }
        } else {
            below?.let { transaction.show(it) }
        }
        transaction.commitNowAllowingStateLoss()
    }
}
