/*
 * Reuses the base table-of-contents rows to list resources, with the processed and bookmark
 * markers turned off. After the base row is built, each row is shown fully and enabled only when
 * its topic or exercise has resources matching the groups and references held in rgr; otherwise it
 * is dimmed and disabled. Each bind queries the course manager for that row's resources.
 */
package ch.miretec.ilp.android.masterview.fragments.toc.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import ch.miretec.ilp.android.base.event.EventBroker;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPResource;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.view.ILPResourceFilter;

import java.util.List;

public class ResourceTocAdapter extends ILPItemTocAdapter
{
	private static final ILogger logger = ILPLogManager.getLogger(ResourceTocAdapter.class);
	/**
	 * Supplies the resource groups and references every row is checked against.
	 */
	private ILPResourceFilter.ResourceGroupReference rgr;
	
	public ResourceTocAdapter(final Context context, final List<Object> list, final EventBroker eventBroker, final ILPResourceFilter.ResourceGroupReference rgr) {
		super(context, list, eventBroker);
		this.rgr = rgr;
	}
	
	
	/**
	 * Left empty, so bookmark views keep their layout defaults.
	 */
	@Override
	protected void createBookmarkedImage(final int position, final ImageView imageView) 
	{
		// Intentionally disable setting a bookmarked image
	}
	
	/**
	 * Left empty, so processed views get no icon. On exercise rows the click listener set in
	 * getViewForExercise stays in place.
	 */
	@Override
	protected void createProcessedImage(final int position, final ImageView imageView) 
	{
		// Intentionally disable setting a processed image
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		// Alpha and the enabled state are applied after the base row is built, and set in both
		// branches so a recycled row does not keep an earlier dim state.
		final View rowView = super.getView(position, convertView, parent);
		
		final Object model = this.getItem(position);
		if (this.hasModelResources(model))
		{
			rowView.setAlpha(1);
			rowView.setEnabled(true);
		}
		else
		{
			rowView.setAlpha(0.4f);
			rowView.setEnabled(false);
		}
		
		return rowView;
	}
	
	/**
	 * Checks if the model has resources of the given resource groups and resource references.
	 * If true, returns true, false otherwise. If an exception arises, false will be returned too.
	 * 
	 * @param model
	 * @return
	 */
	private boolean hasModelResources(Object model)
	{
		// Topics are filtered by groups only, while exercises are filtered by both groups and
		// references.
		final ILPResource.ResourceGroup[] resourceGroups = this.rgr.getResourceGroups();
		final ILPResource.ResourceReference[] resourceReferences = this.rgr.getResourceReferences();
		
		try
		{
			List<ILPResource> resources = null;
			if (model instanceof ILPTopic)
			{
				final ILPTopic topic = (ILPTopic)model;
				resources = ILPCourseManager.instance().fetchResourcesOfTopic_resourceGroups_sortBy(topic, resourceGroups, null);
			}
			else if (model instanceof ILPExercise)
			{
				final ILPExercise exercise = (ILPExercise)model;
				resources = ILPCourseManager.instance().fetchResourcesOfExercise_resourceGroups_resourceReferences_sortBy(
						exercise, resourceGroups, resourceReferences, null
				);
			}
			else
			{
				// Issues, classifications and search items always count as having no resources, so
				// their rows are dimmed and disabled.
				logger.warn("Could not determine resource item row for model: " + model);
				return false;
			}
			
			// A null or empty result counts as no resources.
			return resources != null && resources.size() > 0;
		}
		catch (Exception ex)
		{
			// Any fetch failure is logged and also treated as no resources.
			logger.error("Could not fetch resources of model: " + model, ex);
		}
		return false;
	}

}
