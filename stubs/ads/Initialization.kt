// Stand-in for Google Mobile Ads' initialization types, which no registry here serves.
package com.google.android.gms.ads.initialization

interface InitializationStatus

interface OnInitializationCompleteListener {
    fun onInitializationComplete(status: InitializationStatus)
}
