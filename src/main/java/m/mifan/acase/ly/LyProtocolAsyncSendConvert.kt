package m.mifan.acase.ly

/**
 * Adds nothing to LyApiResponseElements; the function goes straight to its constructor.
 */
class LyProtocolAsyncSendConvert(function: ((String) -> Any)) : LyApiResponseElements(function)
