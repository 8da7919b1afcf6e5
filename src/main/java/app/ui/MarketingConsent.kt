/*
 * Keeps four consent flags as bits of one Int (night 1, event 2, SMS 4, push 8) and reports
 * changes to an optional listener. Each setter updates its bit first, then calls notifyChanges,
 * which emits code 10 for the SMS and push pair and code 11 for the full set.
 */
package app.ui

class MarketingConsent {

    private var state = 0
    private var listener: Listener?=null
    companion object{
        const val NIGHT_ONLY = 1
        const val EVENT_ONLY = 2
        const val ALL = NIGHT_ONLY or EVENT_ONLY
        // Night, event, SMS and push flags all set.
        const val ALL_CONSENTS = 15
    }
    
    fun isAllAgreed(): Boolean = state == ALL_CONSENTS
    fun isEventAgreed(): Boolean = (state and EVENT_ONLY) != 0
    fun isNightAgreed(): Boolean = (state and NIGHT_ONLY) != 0
    /**
     * Looks only at the night and event bits. For example, state 13 (push, SMS and night) masks to
     * 1 and gives the night-agreed key.
     */
    fun getLabelKey(): String = when (state and ALL) {
        ALL -> "eg_text_marketing_all_agreed"
        NIGHT_ONLY -> "eg_text_marketing_night_agreed"
        EVENT_ONLY -> "eg_text_marketing_event_agreed"
        else -> "eg_text_marketing_all_disagreed"
    }
    
    private fun notifyChanges(flag: Int, agreed: Boolean){
        val status = if(agreed) "on" else "off"
        // Code 10 comes only from the SMS or push setters. It sends "on" once both bits are set
        // (state shr 2 equals 3) and "off" on any clearing, since both can no longer be set.
        if(flag and 0b1100 != 0){
            val sub = state shr 2
            if(status == "on" && sub == 3){
                listener?.onChanged(10, "on")
            }
            else if(status == "off" && sub != 3){
                listener?.onChanged(10, "off")
            }
        }
        // Code 11 sends "on" only when all four bits are set and "off" on every clearing. Repeated
        // setter calls emit the same event again.
        if(status == "on" && state == ALL_CONSENTS){
            listener?.onChanged(11, "on")
        } else if(status == "off" && state != ALL_CONSENTS){
            listener?.onChanged(11, "off")
        }
    }
    private fun updateState(flag: Int, agreed: Boolean): Int {
        return if(agreed) state or flag else state and flag.inv()
    }
    fun setEventAgreed(agreed: Boolean) {
        state = updateState(EVENT_ONLY, agreed)
        notifyChanges(EVENT_ONLY, agreed)
    }

    fun setNightAgreed(agreed: Boolean) {
        state = updateState(NIGHT_ONLY, agreed)
        notifyChanges(NIGHT_ONLY, agreed)
    }

    fun setSmsAgreed(agreed: Boolean) {
        state = updateState(4, agreed)
        notifyChanges(4, agreed)
    }
    
    fun setPushAgreed(agreed: Boolean) {
        state = updateState(8, agreed)
        notifyChanges(8, agreed)
    }
    
    fun setListener(listener: Listener?){
        this.listener = listener
    }
    
    interface Listener{
        fun onChanged(code: Int, stat: String)
    }
}
