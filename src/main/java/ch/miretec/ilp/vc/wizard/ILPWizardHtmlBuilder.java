/*
 * Builds the wizard's HTML pages from template files under templatePath: overview, start, error
 * and timeout fallbacks, question pages, the coupon activation view and the link account
 * description. Most page methods follow one order: load the structure template named by the view
 * controller, build the inner content, insert it at ${content}, then call finalizeHtml. A question
 * page is put together from a title and text section plus an option list, where each option type
 * has its own template, consecutive radio options share one group, and a break follows a run of
 * image submit buttons. The coupon view reads the current wizard action and the user's order
 * systems to fill an order system dropdown.
 */
package ch.miretec.ilp.vc.wizard;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.book.co.IAUserManager;
import ch.miretec.ilp.book.mo.ILPOrderSystem;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.wizard.ILPWizardActionFactory;
import ch.miretec.ilp.book.wizard.ILPWizardQuestion;
import ch.miretec.ilp.book.wizard.ILPWizardQuestionOption;
import ch.miretec.ilp.book.wizard.action.ILPActivateCouponAction;
import ch.miretec.ilp.vc.webv2.ILPAbstractWebV2HTMLBuilder;
import ch.miretec.ilp.vc.webv2.ILPAbstractWebV2ViewController;
import ch.miretec.ilp.vc.webv2.ILPWebV2BoxMessage;

import java.util.Arrays;
import java.util.List;

public class ILPWizardHtmlBuilder extends ILPAbstractWebV2HTMLBuilder
{
	private static ILogger logger = ILPLogManager.getLogger(ILPWizardHtmlBuilder.class);
	
	public ILPWizardHtmlBuilder(ILPAbstractWebV2ViewController viewController)
	{
		super(viewController);
	}
	
	/**
	 * Prefix for every template name loaded here. As an instance field initializer it is assigned
	 * after the super constructor returns.
	 */
	protected String templatePath="templates/wizard/";
	
	@Override
	protected String getStructureHtml()
	{
		return loadTemplateWithName(templatePath+getViewController().getStructureTemplateName());
	}
	
	/**
	 * Narrows the controller type; the cast throws ClassCastException unless this builder was
	 * built with an ILPWizardViewController.
	 */
	@Override
	public ILPWizardViewController getViewController()
	{
		return (ILPWizardViewController)super.getViewController();
	}

	public String getOverview()
	{
		// Uses a fixed structure template here instead of the one named by the view controller.
		String html=loadTemplateWithName(templatePath+"wizardStructureTemplate.html");
		String contentHtml=loadTemplateWithName(templatePath+"wizardOverview.html");
		html=rfo("${content}", contentHtml, html);
		html=finalizeHtml(html);
		return html;
	}

	/**
	 * The path is relative to templatePath; the template is finalized as a whole page, with no
	 * structure wrapped around it.
	 */
	public String getStartingPage(String path)
	{
		String html=loadTemplateWithName(templatePath+path);
		html=finalizeHtml(html);
		return html;
	}
	
	public String getErrorFallbackPage()
	{
		String html=getStructureHtml();
		String contentHtml=loadTemplateWithName(templatePath+getViewController().getErrorFallbackTemplateName());
		html=rfo("${content}", contentHtml, html);
		html=finalizeHtml(html);
		return html;
	}
	
	public String getTimeoutFallbackPage()
	{
		String html=getStructureHtml();
		String contentHtml=loadTemplateWithName(templatePath+getViewController().getTimeoutFallbackTemplateName());
		html=rfo("${content}", contentHtml, html);
		html=finalizeHtml(html);
		return html;
	}
	
	/**
	 * The question template is filled first (title and text section, id, options) and then
	 * inserted into the structure at ${content}; the optional header aside and finalizeHtml act on
	 * the whole page afterwards.
	 */
	public String getQuestionAsHtml(ILPWizardQuestion wizardQuestion, boolean showCreateCourseButton)
	{
		String html=getStructureHtml();
		String questionHtml=loadTemplateWithName(templatePath+"wizardQuestion.html");
		String sectionTitleAndTextHtml=getTitleAndTextSection(wizardQuestion);
		questionHtml=rfo("${sectionTitleText}", sectionTitleAndTextHtml, questionHtml);
		questionHtml=rfo("${questionId}", wizardQuestion.getId(), questionHtml);

		String contentHtml=getOptionSection(wizardQuestion.getOptions());
		questionHtml=rfo("${sectionOptions}", contentHtml, questionHtml);
		
		html=rfo("${content}", questionHtml, html);
		if (showCreateCourseButton)
		{
			html=fillHeaderAsideCreateButton(html);
		}
		
		html=finalizeHtml(html);
		return html;
	}
	
	private String fillHeaderAsideCreateButton(String html)
	{
		String headerAsideHtml=loadTemplateWithName(templatePath+"wizardHeaderAsideCreateButton.html");
		html=rfo("${headerAside}", headerAsideHtml, html);
		
		return html;
	}

	private String getTitleAndTextSection(ILPWizardQuestion wizardQuestion)
	{
		String sectionHtml=loadTemplateWithName(templatePath+"wizardQuestionTitleText.html");
		sectionHtml=rfo("${title}", wizardQuestion.getDisplayTitle(), sectionHtml);
		sectionHtml=rfo("${text}", wizardQuestion.getDisplayText(), sectionHtml);
		return sectionHtml;
	}

	/**
	 * Concatenates one rendered snippet per option, in list order, and places the result at
	 * ${optionList} in the section template. An empty list yields an empty option list.
	 */
	private String getOptionSection(List<ILPWizardQuestionOption> wizardQuestionOptions)
	{
		String html=loadTemplateWithName(templatePath+"wizardQuestionSection.html");
		
		StringBuilder wizardQuestionOptionList = new StringBuilder();
		// Set after an image submit button is emitted, so the next option of another kind is
		// preceded by a break template.
		boolean addBreak=false;
		boolean lastOptionIsRadio=false;
		// Counts runs of consecutive radio options; each run gets its own group number, starting
		// at 1.
		int radioGrpCount=0;
		for (ILPWizardQuestionOption questionOption: wizardQuestionOptions)
		{
			// image submit buttons stay on one line; any other option ends that line
			if(!(questionOption.getOptionType() == ILPWizardQuestionOption.ILPDitOptionType.OPTION_TYPE_SUBMIT
					&& (questionOption.getDisplayText() == null || questionOption.getDisplayText().startsWith("https://"))))
			{
				// Example: [image, image, text entry] appends image, image, a break, then the text
				// entry. A submit with null display text passes the check above but renders as a
				// plain submit below, so it neither emits nor clears a pending break.
				if(addBreak)
				{
					String breakHtml=loadTemplateWithName(templatePath+"wizardQuestionOptionBreak.html");
					wizardQuestionOptionList.append(breakHtml);
				}
				addBreak=false;
			}

			// Only read in the radio case, which sets it before use.
			boolean firstRadio=true;
			
			switch (questionOption.getOptionType())
			{
				case OPTION_TYPE_SUBMIT:
					if(questionOption.getDisplayText()!=null && questionOption.getDisplayText().startsWith("https://"))
					{
						wizardQuestionOptionList.append(replaceSubmitButtonWithImage(questionOption,getOptionImageSubmitTemplateForProvider(questionOption)));
						addBreak=true;
					}
					else
					{
						String optionSubmitHtml=loadTemplateWithName(templatePath+"wizardQuestionOptionSubmit.html");
						wizardQuestionOptionList.append(replaceBasicQuestionOptionPlaceholder(questionOption,optionSubmitHtml));
					}
					break;
				case OPTION_TYPE_TEXT_ENTRY:
					String textEntryHtml=loadTemplateWithName(templatePath+"wizardQuestionOptionTextentry.html");
					wizardQuestionOptionList.append(replaceBasicQuestionOptionPlaceholder(questionOption,textEntryHtml));
					break;
				case OPTION_TYPE_NUMBER_ENTRY:
					String numberEntryHtml=loadTemplateWithName(templatePath+"wizardQuestionOptionNumberentry.html");
					wizardQuestionOptionList.append(replaceBasicQuestionOptionPlaceholder(questionOption,numberEntryHtml));
					break;
				case OPTION_TYPE_TEXT_MULTILINE:
					String textMultilineHtml=loadTemplateWithName(templatePath+"wizardQuestionOptionTextmultiline.html");
					wizardQuestionOptionList.append(replaceBasicQuestionOptionPlaceholder(questionOption,textMultilineHtml));
					break;
				case OPTION_TYPE_CHECKBOX:
					String checkboxHtml=loadTemplateWithName(templatePath+"wizardQuestionOptionCheckbox.html");
					wizardQuestionOptionList.append(replaceBasicQuestionOptionPlaceholder(questionOption,checkboxHtml));
					break;
				case OPTION_TYPE_RADIO:
					// Example: [radio, radio, checkbox, radio] gives radiogrp1 (checked),
					// radiogrp1, the checkbox, then radiogrp2 (checked).
					if(!lastOptionIsRadio)
					{
						firstRadio=true;
						radioGrpCount++;
					}
					else
					{
						firstRadio=false;
					}
					String radioHtml=loadTemplateWithName(templatePath+"wizardQuestionOptionRadio.html");
					wizardQuestionOptionList.append(replaceQuestionOptionRadioPlaceholder(questionOption,radioGrpCount,firstRadio,radioHtml));
					break;
				default:
					logger.error("Could not handle questionOptionType: "+questionOption.getOptionType());
					// Skips the update of lastOptionIsRadio below, so radios on both sides of an
					// unhandled option stay in one group. A pending break has already been
					// appended above for such an option.
					continue;
			}
			
			lastOptionIsRadio=questionOption.getOptionType() == ILPWizardQuestionOption.ILPDitOptionType.OPTION_TYPE_RADIO;
		}
		
		html=rfo("${optionList}", wizardQuestionOptionList.toString(), html);
		
		return html;
	}

	private String getOptionImageSubmitTemplateForProvider(ILPWizardQuestionOption questionOption)
	{
		// Two specific answer values pick a dedicated image template; any other value, including
		// null, gets the generic one.
		if("beook".equals(questionOption.getAnswerValue()))
		{
			return loadTemplateWithName(templatePath+"wizardQuestionOptionImageSubmitBeook.html");
		}
		else if("hep".equals(questionOption.getAnswerValue()))
		{
			return loadTemplateWithName(templatePath+"wizardQuestionOptionImageSubmitHep.html");
		}
		return loadTemplateWithName(templatePath+"wizardQuestionOptionImageSubmit.html");
	}

	private String replaceBasicQuestionOptionPlaceholder(ILPWizardQuestionOption questionOption, String htmlTemplate)
	{
		String html="";
		// Null display text, id or answer value is replaced with an empty string before it is
		// passed to rao.
		html=rao("${label}", questionOption.getDisplayText()!=null?questionOption.getDisplayText():"", htmlTemplate);

		html=rao("${identifier}", questionOption.getId()!=null?questionOption.getId():"", html);
		html=rao("${value}", questionOption.getAnswerValue()!=null?questionOption.getAnswerValue():"", html);
        
		return html;
	}

	private String replaceQuestionOptionRadioPlaceholder(ILPWizardQuestionOption questionOption, int radioGrpCount,boolean firstRadio,  String htmlTemplate)
	{
		String html="";
		html=rao("${label}", questionOption.getDisplayText()!=null?questionOption.getDisplayText():"", htmlTemplate);
		html=rao("${identifier}", questionOption.getId()!=null?questionOption.getId():"", html);
		// Radios in the same run get the same name here, which groups them as one choice in the
		// browser form.
		html=rfo("${groupName}", "radiogrp"+radioGrpCount, html);		

		html=rao("${value}", questionOption.getAnswerValue()!=null?questionOption.getAnswerValue():"", html);
		
		// Only the first radio of each run gets "checked"; the others leave ${isChecked} to
		// whatever later processing does with it.
		if(firstRadio)
		{
			html=rfo("${isChecked}", "checked", html);
		}
		
		return html;
	}
	
	private String replaceSubmitButtonWithImage(ILPWizardQuestionOption questionOption, String htmlTemplate)
	{
		String html="";
		html=rao("${imageSrc}", questionOption.getDisplayText()!=null?questionOption.getDisplayText():"", htmlTemplate);
		html=rao("${identifier}", questionOption.getId()!=null?questionOption.getId():"", html);
		html=rao("${value}", questionOption.getAnswerValue()!=null?questionOption.getAnswerValue():"", html);
		return html;
	}

	public String getActivateCouponView()
	{
		String html=getStructureHtml();
		html=fillActivateCouponView(html);
		html=finalizeHtml(html);
		return html;
	}
	
	private String fillActivateCouponView(String html)
	{
		String mainContentHtml=loadTemplateWithName(templatePath+"wizardActivateCoupon.html");
		
		// The explanation box is queued on the view controller while the content is filled, so
		// this happens before finalizeHtml runs in getActivateCouponView.
		getViewController().addPreparedBoxMessageTitleCode_textCode_state_closeable("portalV2.message.explanation.activationCode.title", "portalV2.message.explanation.activationCode",ILPWebV2BoxMessage.WebV2BoxMessageState.WEBV2_BOX_MESSAGE_STATE_INFO, true);
		
		// Assumes the wizard's current action is an ILPActivateCouponAction; any other action type
		// makes this cast throw ClassCastException.
		ILPActivateCouponAction actualAction =(ILPActivateCouponAction) ILPWizardActionFactory.instance().getCurrentAction();
		String actionOrderSystemParam = actualAction.getOrderSystemParameter();
		
		logger.info("Received OrderSystem as actionParam: "+actionOrderSystemParam);
		
		// With no order system parameter, the dropdown lists the current user's order systems and
		// the single mandant section is hidden; with a parameter, only that one system is offered.
		if(actionOrderSystemParam==null || actionOrderSystemParam.isEmpty())
		{
			List<ILPOrderSystem> currentUserOrderSystems = IAUserManager.getCurrentUserOrderSystems(true);
			
			if(currentUserOrderSystems!=null && !currentUserOrderSystems.isEmpty())
			{
				// The first order system in the list provides the preselected identifier and the
				// dropdown's main label.
				mainContentHtml=rfo("${currentOrderSystemIdentifier}", currentUserOrderSystems.get(0).getOrderSystemIdentifier(), mainContentHtml);
				mainContentHtml=fillSimpleDropdownItemsOrderSystem(rfo("${dropdownMainLabel}", currentUserOrderSystems.get(0).getName(), mainContentHtml),currentUserOrderSystems);
			}
			else
			{
				logger.warn("No order systems to display in activation code view");
			}
			mainContentHtml=rfo("${hideSingleMandantSection}", "gHidden", mainContentHtml);
		}
		else
		{
			ILPOrderSystem orderSystem = ILPCourseManager.instance().fetchOrderSystemByIdentifier(actionOrderSystemParam);
			if(orderSystem!=null)
			{
				mainContentHtml=rfo("${currentOrderSystemIdentifier}",orderSystem.getOrderSystemIdentifier(), mainContentHtml);
				List<ILPOrderSystem> currentUserOrderSystems=Arrays.asList(orderSystem);
				mainContentHtml=fillSimpleDropdownItemsOrderSystem(rfo("${dropdownMainLabel}", orderSystem.getName(), mainContentHtml),currentUserOrderSystems);
			}
			else
			{
				// An identifier that matches no order system hides the order system selection
				// instead of filling the dropdown.
				mainContentHtml=rfo("${hideSelectOrderSystem}", "gHidden", mainContentHtml);
			}
				
		}

		// String.replace substitutes every occurrence of ${content} in the structure.
		html=html.replace("${content}", mainContentHtml);
		
		return html;
	}
	
	private String fillSimpleDropdownItemsOrderSystem(String html, List<ILPOrderSystem> orderSystemIds )
	{
		String htmlTemplate=loadTemplateWithName(templatePath+"wizardSimpleDropdownItemTemplate.html");
		
		// Initial capacity only; the builder grows if the items need more room.
		StringBuilder orderSystemList = new StringBuilder(500);
		for (ILPOrderSystem orderSystem: orderSystemIds)
		{
			String singleListItem=rfo("${dropdownValue}", orderSystem.getOrderSystemIdentifier(), htmlTemplate);
			singleListItem=rfo("${labelShort}", orderSystem.getName(), singleListItem);
			// Short and full labels both show the order system name.
			singleListItem=rfo("${labelFull}", orderSystem.getName(), singleListItem);
			orderSystemList.append(singleListItem);
			
		}
		html=rfo("${simpleDropdownItemsOrderSystem}", orderSystemList.toString(), html);
		return html;
	}

	public String getLinkAccountDescriptionPage()
	{
		String html=getStructureHtml();
		html=fillLinkAccountDescriptionPage(html);
		html=finalizeHtml(html);
		return html;
	}
	
	private String fillLinkAccountDescriptionPage(String html)
	{
		String mainContentHtml=loadTemplateWithName(templatePath+"wizardLinkAccountsDescription.html");

				html=html.replace("${content}", mainContentHtml);
				
				return html;
	}
}
