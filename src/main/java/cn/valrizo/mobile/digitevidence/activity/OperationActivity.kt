/*
 * Declares one contract: a nextOperation method with no arguments and no result, for implementing
 * classes.
 */
package cn.valrizo.mobile.digitevidence.activity

interface OperationActivity {
    fun nextOperation()
}
