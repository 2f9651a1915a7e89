package com.example.ui.screens

object YognikshalaHomeScreenYognikshalaHomeScreenLambdaLambdaLambdaInlinedItemsDefaultClosure85x84x83x1 : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
