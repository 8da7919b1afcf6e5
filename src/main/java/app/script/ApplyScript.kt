package app.script

import com.alsavik.framework.core.ConfigurationScript

fun applyScript(script: ConfigurationScript): ConfigurationScript = script.also { it.run() }
