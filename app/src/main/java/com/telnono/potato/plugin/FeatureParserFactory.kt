/*
 * Process-wide singleton that caches one FeatureParser per feature name, so each plugin's asset
 * file is read at most once. Parsers are built with the application context from App.
 */
package com.telnono.potato.plugin

import com.telnono.potato.App

import java.util.LinkedHashMap

class FeatureParserFactory private constructor() {


    companion object {
        @Volatile
        private var mInstance: FeatureParserFactory? = null

        /**
         * 获取实例
         *
         * @return instance
         */
        val instance: FeatureParserFactory
            get() {
                // Double-checked locking: the volatile field lets the unlocked first check see a
                // fully built instance, and the second check stops two threads from both creating
                // one.
                if (mInstance == null) {
                    synchronized(this) {
                        if (mInstance == null) {
                            mInstance = FeatureParserFactory()
                        }
                    }
                }
                return mInstance!!
            }
    }


    var mFeatureParseList: MutableMap<String, FeatureParser> = LinkedHashMap()


    fun create(feature: String): FeatureParser {
        var featureParser = mFeatureParseList[feature]
        // A parser whose asset failed to load is cached as well, so a later create for that
        // feature does not retry the read.
        if (featureParser == null) {
            featureParser = FeatureParser(App.context, feature)
            mFeatureParseList[feature] = featureParser
        }
        return featureParser
    }

}
