/*
 * ViewModelProvider factory that builds MainViewModel with the application context, so the
 * ViewModel holds no Activity.
 */
package com.example.facevideoapp.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/**
 * 为 MainViewModel 提供应用级 Context
 */
class MainViewModelFactory(private val context: Context) : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // The check passes for MainViewModel or any of its supertypes. Any other class reaches the
        // exception below.
        if (modelClass.isAssignableFrom(MainViewModel::class.java)) {
            return MainViewModel(context.applicationContext) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
    }
}
