package uk.co.quarilix.push

import java.io.InputStream

object StreamDumper {

  /**
   * Reads the stream that open gives to its end, and closes it.
   */
  def dump(open: () => InputStream): Array[Byte] = {
    val inputStream = open()
    try inputStream.readAllBytes() finally inputStream.close()
  }
}
