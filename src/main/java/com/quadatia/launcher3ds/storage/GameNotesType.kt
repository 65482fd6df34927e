package com.quadatia.launcher3ds.storage

import com.quadatia.launcher3ds.model.GameNoteData
import com.google.gson.reflect.TypeToken

/**
 * Tipo Gson del mapa de notas de juegos
 */
class GameNotesType internal constructor() : TypeToken<Map<String, GameNoteData>>()
