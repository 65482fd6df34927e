package com.quadatia.launcher3ds.storage

import java.io.File

/**
 * Representa una carpeta
 *
 * @property folderName nombre de la carpeta
 * @property mediaDir carpeta multimedia
 * @property platformId plataforma del juego
 */
data class MediaGameItem(val folderName: String, val mediaDir: File, val platformId: String)
