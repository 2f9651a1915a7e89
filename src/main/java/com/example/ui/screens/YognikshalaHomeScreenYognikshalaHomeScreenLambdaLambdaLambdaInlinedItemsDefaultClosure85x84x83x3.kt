package com.example.ui.screens

class YognikshalaHomeScreenYognikshalaHomeScreenLambdaLambdaLambdaInlinedItemsDefaultClosure85x84x83x3(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
