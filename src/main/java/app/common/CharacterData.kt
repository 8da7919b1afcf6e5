package app.common

typealias CharacterData = app.eg.ParamMap
