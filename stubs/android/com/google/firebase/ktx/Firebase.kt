// Stand-in for firebase-common-ktx's com.google.firebase.ktx.Firebase (a service not rebuilt
// here): the receiver object of the Kotlin extensions such as Firebase.remoteConfig.
package com.google.firebase.ktx

object Firebase
