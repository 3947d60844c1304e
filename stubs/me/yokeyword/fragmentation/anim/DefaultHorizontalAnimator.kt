// Stand-in for me.yokeyword.fragmentation.anim.FragmentAnimator and DefaultHorizontalAnimator (the
// Fragmentation library, which no registry here serves). The stand-in stack switches screens
// without animation, so these only name the animator the app asks for.
package me.yokeyword.fragmentation.anim

open class FragmentAnimator

class DefaultHorizontalAnimator : FragmentAnimator()
