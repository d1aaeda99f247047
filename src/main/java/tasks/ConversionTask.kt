package tasks

import app.ifc.GlbDownloader
import app.ifc.Progress

/**
 * One way of obtaining the converted model (a new IFC upload, or a pending server result): run
 * with the conversion's downloader and a progress sink, it returns the app.ifc.FileResult.
 *
 * It is the suspend function type itself, so IfcConvertTask can invoke it directly and Java code
 * can pass it where that type is expected.
 */
interface ConversionTask : suspend (GlbDownloader, (Progress) -> Unit) -> Any?
