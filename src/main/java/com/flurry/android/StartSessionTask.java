/*
 * Runnable that, when executed, hands the stored agent, context and flag to the agent, calling
 * access$2400 first only while the agent's u_2 field is false.
 */
package com.flurry.android;

import android.content.Context;

final class StartSessionTask implements Runnable {
   private FlurryAgent agent;
   private Context context;
   private boolean sessionFlag;

   StartSessionTask(FlurryAgent agent, Context context, boolean sessionFlag) {
      this.agent = agent;
      this.context = context;
      this.sessionFlag = sessionFlag;
   }

   @Override
   public final void run() {
      if(!this.agent.u_2) {
         FlurryAgent.access$2400(this.agent, this.context);
      }

      FlurryAgent.access$2700(this.agent, this.context, this.sessionFlag);
   }
}
