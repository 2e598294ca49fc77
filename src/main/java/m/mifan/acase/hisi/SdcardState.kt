/*
 * Holds an SD card state code plus free and total space.
 */
package m.mifan.acase.hisi

class SdcardState(val state : Int,val freeSpace:Int,val totalSpace:Int){}
