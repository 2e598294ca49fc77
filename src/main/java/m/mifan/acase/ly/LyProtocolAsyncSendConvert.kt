/*
 * Specializes LyApiResponseElements to Any, handing it the given Document-to-Any mapping function.
 */
package m.mifan.acase.ly

import org.jsoup.nodes.Document

class LyProtocolAsyncSendConvert(function: ((Document?) -> Any)) : LyApiResponseElements<Any>(function)
