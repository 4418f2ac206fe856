/*
 * Callback that receives text messages through onResult and a completion signal through onDone.
 */
package pl.weldevo.guitars;

interface ResultListener {
     void onResult(String message);
     void onDone();
}
