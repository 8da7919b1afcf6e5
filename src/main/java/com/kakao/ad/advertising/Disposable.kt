package com.kakao.ad.advertising

internal interface Disposable {
    fun dispose()

    val isDisposed: Boolean
}
