package com.alsavik.framework.core

typealias Core = AccountProperty
