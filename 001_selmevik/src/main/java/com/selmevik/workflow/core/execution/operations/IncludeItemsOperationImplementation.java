/*
 * Includes previously excluded case items on a background thread and reports progress by stage.
 * startTriggered evaluates the scope and logs its count. It then builds a query: for ALL it uses
 * has-exclusion:1, and otherwise it ORs together the named exclusions from inclusions, ANDed with
 * the scope in both cases. It searches with that query and bulk-includes the results. The worker
 * thread writes stageId, stageCount and stageName, which getPercentageComplete and
 * getPrintablePercentageComplete read. A failure is logged, stored in exception and sets the state
 * to ERROR.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.exceptions.ParameterException;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.workflow.ExecutionState;
import com.selmevik.workflow.core.execution.options.general.ToInclude;
import com.selmevik.workflow.core.utils.nuix.NuixUtils;

import java.io.IOException;
import java.util.Set;

import nuix.BulkAnnotater;
import nuix.Item;

public class IncludeItemsOperationImplementation extends IncludeItemsOperation {
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(IncludeItemsOperation.class);


	/**
	 * Progress state written by the worker thread and read by the progress getters; transient
	 * keeps these fields out of Java serialization of the operation.
	 */
	private transient int stageCount;
	private transient int stageId;
	private transient String stageName;
	
	@Override
	public void startTriggered() throws Exception {
		// Scope parameters are resolved on the calling thread before the worker starts, so a
		// failure here is thrown to the caller and not caught by the worker's handlers.
		this.scope = this.executionContext.evalParameters(this.scope, this);
		this.startTriggerThread=new Thread(()->{
			try{
				this.executionContext.closeAllTabs();
				
				this.stageId=0;
				
				this.addExecutionLog(this.iu.getFormattedString("IncludeItemsOperation.Log.ScopeQuery",this.scope));
				long scopeCount=this.executionContext.nuixCase.count(this.scope);
				this.addExecutionLog(this.iu.getNumeralString("IncludeItemsOperation.Log.ScopeCount", scopeCount));
				this.addExecutionLog(this.iu.getFormattedString("IncludeItemsOperation.Log.Include", this.exclusionsToInclude.toString()));
				
				if(this.stopRequested){
					this.trackStopped();
					return;
				}

				// If not including all, gather the query
				String query;
				if(this.exclusionsToInclude != ToInclude.ALL) {
					// One stage per inclusion plus the final stage that includes the items
					this.stageCount=inclusions.size()+1;
					this.addExecutionLog(this.iu.getFormattedString("IncludeItemsOperation.Log.SearchedFor", inclusions.size()));
					StringBuilder stringBuilder = new StringBuilder("exclusion:(");
					for(Object[] inclusion : inclusions) {
						if(this.stopRequested){
							this.trackStopped();
							return;
						}
						String inclusionName = (String)inclusion[0];
						try {
							inclusionName=this.executionContext.evalParameters(inclusionName,this);
							// A name that evaluates to empty is skipped without advancing stageId,
							// so exclusion:"" never enters the query.
							if(inclusionName.length()==0){
								this.addExecutionLog(this.iu.getString("IncludeItemsOperation.Log.SkippedBlankInclusionName"));
								continue;
							}
							this.stageName=this.iu.getString("IncludeItemsOperation.Stage.SearchingForItems");
							String exclusionQuery = NuixUtils.addAndQuery(scope,"exclusion:\""+inclusionName+"\"");
							long excludedCount=this.executionContext.nuixCase.count(exclusionQuery);
							this.addExecutionLog(this.iu.getNumeralFormattedString("IncludeItemsOperation.Log.InclusionName", excludedCount, inclusionName));
							stringBuilder.append("\"");
							stringBuilder.append(inclusionName);
							stringBuilder.append("\" OR ");
							// Track progress. The actual number used is inclusionCount + 1, but the last one doesn't actually
							// count as an inclusion.
							this.stageId++;
						} catch (final ParameterException pe) {
							// A name whose parameters cannot be evaluated only produces a warning,
							// is left out of the query, and does not advance stageId.
							this.addWarning(pe.getLocalizedMessage());
						} catch (final IOException ioe) {
							LOGGER.error("Error running query ",ioe);
							this.exception=ioe;
							this.executionState=ExecutionState.ERROR;
							return;
						}
					}
					// No name was added to the query, so there is nothing to include.
					if(stringBuilder.length() <= "exclusion:(".length()){
						// With no names to include, stageId is set to stageCount so progress reads
						// complete when the operation finishes.
						this.stageId=this.stageCount;
						this.trackFinished();
						return;
					}
					// Drops the trailing " OR " (4 characters) and closes the group: for names A
					// and B the builder holds exclusion:("A" OR "B" OR  and becomes exclusion:("A"
					// OR "B").
					String queryRight = stringBuilder.substring(0, stringBuilder.length() - 4) + ")";
					query = NuixUtils.addAndQuery(this.scope,queryRight);
				} else {
					// Including all exclusions needs only the single including stage
					this.stageCount=1;
					query = NuixUtils.addAndQuery(this.scope,"has-exclusion:1");
				}
				
				this.stageName=this.iu.getString("IncludeItemsOperation.Stage.IncludingItems");
				try{
					BulkAnnotater bulkAnnotater=this.executionContext.nuixUtilities.getBulkAnnotater();
					// The whole unsorted result set goes to the bulk annotater in one call, and
					// its size is logged as the number of items included.
					Set<Item> excludedItems = this.executionContext.nuixCase.searchUnsorted(query);
					bulkAnnotater.include(excludedItems);
					this.addExecutionLog(this.iu.getNumeralString("IncludeItemsOperation.Log.TotalIncluded", excludedItems.size()));
					this.stageId++;
				} catch (final IOException ioe) {
					LOGGER.error("Error applying inclusion",ioe);
					this.exception=ioe;
					this.executionState=ExecutionState.ERROR;
					return;
				}
				
				this.trackFinished();
			} catch (Throwable t) {
				LOGGER.error("Operation unchecked exception",t);
				this.exception=t;
				this.executionState=ExecutionState.ERROR;
			}
		});
		this.startTriggerThread.setName("Selmevik - Operation "+this.getName());
		this.startTriggerThread.start();
	}
	
	@Override
	protected double getPercentageComplete(){
		// Fraction of stages done, clamped to the range 0.0001 to 0.9999 while running, so a
		// started but unfinished operation never shows 0% or 100%. For example, two inclusions
		// give stageCount 3, and after the first name stageId is 1, giving 0.333. While stageCount
		// is still 0, no division happens.
		double percentageComplete=0.0;
		if(this.stageCount>0){
			percentageComplete=(double)this.stageId/(double)this.stageCount;
		}
		if(this.executionState!=ExecutionState.FINISHED){
			percentageComplete=Math.min(percentageComplete,.9999);
		}
		if(this.executionState!=ExecutionState.NOT_STARTED){
			percentageComplete=Math.max(percentageComplete,0.0001);
		}
		return percentageComplete;
	}
	
	@Override
	public String getPrintablePercentageComplete(){
		// Builds text such as "33.33% / stage name"; a NaN percentage leaves out the number, and
		// an empty stage name leaves out both the separator and the name.
		String result="";
		double percentageComplete=this.getNormalizedPercentageComplete();
		if(!Double.isNaN(percentageComplete)){
			result=String.format("%.2f%%",percentageComplete*100.0);
		}
		if(this.stageName!=null && this.stageName.length()>0){
			if(result.length()>0) result+=" / ";
			result+=this.stageName;
		}
		return result;
	}
}
