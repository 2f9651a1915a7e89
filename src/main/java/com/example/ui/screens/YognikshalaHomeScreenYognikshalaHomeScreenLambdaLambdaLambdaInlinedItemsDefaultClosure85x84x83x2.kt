package com.example.ui.screens

class YognikshalaHomeScreenYognikshalaHomeScreenLambdaLambdaLambdaInlinedItemsDefaultClosure85x84x83x2(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
