// Stand-in for the AMap SDK's BitmapDescriptor: the image of a marker icon, kept as a Bitmap.
package com.amap.api.maps.model

import android.graphics.Bitmap

/**
 * A marker image; made by [BitmapDescriptorFactory].
 */
class BitmapDescriptor internal constructor(val bitmap: Bitmap)
