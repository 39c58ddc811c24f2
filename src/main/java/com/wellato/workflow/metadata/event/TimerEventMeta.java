/*
 * Holds a timer event's metadata, which is one expression giving the timer's duration, set and
 * read through a plain getter and setter.
 */
package com.wellato.workflow.metadata.event;

import com.wellato.workflow.metadata.EventMeta;
import com.wellato.workflow.metadata.GenericExpression;

public class TimerEventMeta implements EventMeta {

    private GenericExpression timerDurationExpression;

    public GenericExpression getTimerDurationExpression() {
        return timerDurationExpression;
    }

    public void setTimerDurationExpression(GenericExpression timerDurationExpression) {
        this.timerDurationExpression = timerDurationExpression;
    }
}
