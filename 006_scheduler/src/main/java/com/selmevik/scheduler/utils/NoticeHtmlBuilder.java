/*
 * Renders legal hold notices as standalone HTML pages by filling in one parsed template. The
 * constructor loads the template, finds its containers and detaches the reusable fragments
 * (checkbox, data upload, file row, comment, admin note) so they can be cloned later.
 * imprintNotice must run before printNoticeEvent: it writes the parts shared by the whole notice
 * (subject, hold name, type, markdown message, survey form) and records each survey field element
 * by key. printNoticeEvent then overwrites the per-recipient parts of the same document for each
 * event and returns the serialized HTML, so an instance holds state for one notice at a time.
 */
package com.selmevik.scheduler.utils;

import com.selmevik.automate.utils.models.api.dataset.FileInfo;
import com.selmevik.automate.utils.models.api.legalhold.LegalHold;
import com.selmevik.automate.utils.models.api.legalhold.LegalHoldExportOptions;
import com.selmevik.automate.utils.models.api.notice.CommentType;
import com.selmevik.automate.utils.models.api.notice.FormElementType;
import com.selmevik.automate.utils.models.api.notice.FormOption;
import com.selmevik.automate.utils.models.api.notice.Notice;
import com.selmevik.automate.utils.models.api.notice.NoticeComment;
import com.selmevik.automate.utils.models.api.notice.NoticeEvent;
import com.selmevik.automate.utils.models.api.user.UserAccount;
import com.selmevik.automate.utils.utils.FormattingUtils;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.dropwizard.utils.security.bearer.BearerUser;
import com.selmevik.scheduler.SchedulerApplication;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.io.IOUtils;
import org.commonmark.node.Node;
import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.HtmlRenderer;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.safety.Safelist;
import org.jsoup.select.Elements;

public class NoticeHtmlBuilder
{
  /**
   * Supplies localized labels from the "SchedulerText" bundle; the notice type label is looked up
   * under "NoticeType." plus the enum constant name.
   */
  private final InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");

  /**
   * Short localized style with a fixed UTC zone, so every epoch-millis date printed here shows UTC
   * whatever the server's zone is.
   */
  private final DateTimeFormatter localDateTimeFormatter = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT).withZone(ZoneId.of("UTC"));

  private final SchedulerApplication schedulerApplication;
  /**
   * Identity passed along when fetching user icons; it is not the notice recipient.
   */
  private final BearerUser user;
  private final LegalHoldExportOptions exportOptions;

  /**
   * A single mutable document reused for every notice and event; every Element field below either
   * points into it or is a fragment detached from it.
   */
  private final Document userNoticeTemplate;
  private final Parser markdownParser;
  private final HtmlRenderer htmlRenderer;

  /**
   * Survey option key to rendered field element, filled by imprintNotice and read by
   * printNoticeEvent to inject each recipient's answers; header options are never stored.
   */
  private final Map<String, Element> optionKeyToElement;

  private final Element messageContainer;
  private final Element surveyContainer;
  private final Element commentContainer;
  private final Element checkboxTemplate;
  private final Element dataUploadTemplate;
  private final Element filesTableRowTemplate;
  private final Element commentDisplay;
  private final Element commentTemplate;
  private final Element adminNoteTemplate;

  /**
   * Set by imprintNotice and dereferenced by printNoticeEvent for its configuration, so
   * imprintNotice must be called first and again after any reset.
   */
  private Notice notice;

  public NoticeHtmlBuilder(SchedulerApplication schedulerApplication, BearerUser user, LegalHoldExportOptions exportOptions) throws IOException
  {
    this.schedulerApplication = schedulerApplication;
    this.user = user;
    this.exportOptions = exportOptions;

    optionKeyToElement = new HashMap<>();

    markdownParser = Parser.builder().build();
    htmlRenderer = HtmlRenderer.builder().build();

    // try-with-resources closes the classpath stream once the UTF-8 text has been parsed.
    try (InputStream templateStream = getClass().getResourceAsStream("/templates/userNoticeTemplate.html"))
    {
      userNoticeTemplate = Jsoup.parse(IOUtils.toString(templateStream, StandardCharsets.UTF_8));
    }

    messageContainer = userNoticeTemplate.getElementById("userNoticeMessageContainer");
    surveyContainer = userNoticeTemplate.getElementById("userNoticeSurveyContainer");
    commentContainer = userNoticeTemplate.getElementById("userNoticeCommentContainer");

    // Templates are detached from the document and cloned for each entry
    checkboxTemplate = userNoticeTemplate.getElementById("checkboxTemplate");
    checkboxTemplate.remove();

    dataUploadTemplate = userNoticeTemplate.getElementById("dataUploadTemplate");
    dataUploadTemplate.remove();

    // The first child of the table-row-group becomes the file row prototype; removing it leaves
    // cloned data upload widgets with an empty file table.
    filesTableRowTemplate = dataUploadTemplate.getElementsByClass("table-row-group").first().child(0);
    filesTableRowTemplate.remove();

    commentDisplay = userNoticeTemplate.getElementById("userNoticeCommentDisplay");

    // Order in the template matters: the first match is the regular comment layout and the second
    // is the admin note layout, and both are removed so the container starts empty.
    Elements commentTemplates = commentContainer.getElementsByClass("notice-comment__background");
    commentTemplate = commentTemplates.get(0);
    commentTemplate.remove();
    adminNoteTemplate = commentTemplates.get(1);
    adminNoteTemplate.remove();
  }

  /**
   * Head content is not touched by reset, so styles added here persist across notices, and
   * repeated calls accumulate.
   */
  public void addStyleElement(String styles)
  {
    Element styleElement = userNoticeTemplate.head().appendElement("style");
    styleElement.html(styles);
  }

  /**
   * Like inline styles, linked sheets stay in the head for every later notice.
   */
  public void linkStyleSheet(String href)
  {
    Element styleLinkElement = userNoticeTemplate.head().appendElement("link");
    styleLinkElement.attr("rel", "stylesheet");
    styleLinkElement.attr("href", href);
  }

  public void imprintNotice(Notice notice)
  {
    // Clears the previous notice's message, survey and field map before the new one is written.
    reset();

    this.notice = notice;
    // The hold is fetched only to display its name.
    LegalHold legalHold = schedulerApplication.getLegalHoldResource().getLegalHold(notice.getLegalHoldId());

    userNoticeTemplate.getElementById("userNoticeSubjectValue").text(notice.getSubject());
    userNoticeTemplate.getElementById("userNoticeLegalHoldNameValue").text(legalHold.getName());
    userNoticeTemplate.getElementById("userNoticeTypeLabel").text(iu.getString("NoticeType." + notice.getType().name()));

    // Markdown is rendered to HTML and then passed through the relaxed safelist before insertion;
    // with a null message the container stays empty after reset.
    if (notice.getMessage() != null)
    {
      Node markdownDocument = markdownParser.parse(notice.getMessage());
      messageContainer.html(sanitizeHtml(htmlRenderer.render(markdownDocument)));
    }

    if (notice.hasSurveyFormOptions())
    {
      surveyContainer.appendChild(buildNoticeSurvey(notice.getSurveyFormOptions()));

      // Each option's element is found by id equal to its key inside the freshly built survey;
      // headers carry no such id, and keys with no matching element are skipped.
      for (FormOption option : notice.getSurveyFormOptions())
      {
        String key = option.getKey();
        Element optionElement = surveyContainer.getElementById(key);

        if (!FormElementType.HEADER.equals(option.getType()) && optionElement != null)
        {
          optionKeyToElement.put(key, optionElement);
        }
      }
    }
  }

  public String printNoticeEvent(NoticeEvent noticeEvent) throws IOException
  {
    // A recipient with no account still gets a page: the raw user ID is shown in place of a name,
    // and no icon is fetched.
    UserAccount noticeEventUser = schedulerApplication.getUsersResource().getUser(noticeEvent.getUserId());

    String username;
    String userIconSvgString = null;

    if (noticeEventUser != null)
    {
      username = noticeEventUser.getName();

      if (exportOptions.getIncludeIcons())
      {
        userIconSvgString = getUserSvgIcon(user, username);
      }
    }
    else
    {
      username = noticeEvent.getUserId();
    }

    userNoticeTemplate.getElementById("userNoticeRecipientNameValue").text(username);

    Element userIconContainer = userNoticeTemplate.getElementById("userNoticeRecipientUserIconContainer");
    if (userIconSvgString != null)
    {
      // Removing the style reveals a container that a previous event may have hidden; each
      // optional row below toggles both ways because the document is reused between events.
      userIconContainer.removeAttr("style");
      userIconContainer.html(userIconSvgString);
      // Clears the SVG's fixed width and height values, setting them to empty, and adds the
      // round-image class.
      userIconContainer.getElementsByTag("svg").first().addClass("round-image").attr("width", "").attr("height", "");
    }
    else
    {
      userIconContainer.attr("style", "display: none;");
    }

    String sentDate = localDateTimeFormatter.format(Instant.ofEpochMilli(noticeEvent.getSentDate()));
    userNoticeTemplate.getElementById("userNoticeSentValue").text(sentDate);

    Element respondByDateContainer = userNoticeTemplate.getElementById("userNoticeRespondByRow");
    // Boolean.TRUE.equals treats a null requireResponse as false; the respond-by date is derived
    // by the configuration from this event's sent date.
    if (Boolean.TRUE.equals(notice.getConfiguration().getRequireResponse()))
    {
      long respondByDate = notice.getConfiguration().getRespondByMillis(noticeEvent.getSentDate());

      respondByDateContainer.removeAttr("style");

      userNoticeTemplate.getElementById("userNoticeRespondByValue").text(localDateTimeFormatter.format(Instant.ofEpochMilli(respondByDate)));
    }
    else
    {
      respondByDateContainer.attr("style", "display: none;");
    }

    Element respondedDateContainer = userNoticeTemplate.getElementById("userNoticeRespondedRow");
    Long respondedDate = noticeEvent.getLastRespondedDate();
    if (respondedDate != null)
    {
      respondedDateContainer.removeAttr("style");

      userNoticeTemplate.getElementById("userNoticeRespondedValue").text(localDateTimeFormatter.format(Instant.ofEpochMilli(respondedDate)));
    }
    else
    {
      respondedDateContainer.attr("style", "display: none;");
    }

    Element lastRemindedDateContainer = userNoticeTemplate.getElementById("userNoticeLastRemindedRow");
    Long lastRemindedDate = noticeEvent.getLastRemindedDate();
    if (lastRemindedDate != null)
    {
      lastRemindedDateContainer.removeAttr("style");

      userNoticeTemplate.getElementById("userNoticeLastRemindedValue").text(localDateTimeFormatter.format(Instant.ofEpochMilli(lastRemindedDate)));
    }
    else
    {
      lastRemindedDateContainer.attr("style", "display: none;");
    }

    Element escalatedDateContainer = userNoticeTemplate.getElementById("userNoticeEscalatedRow");
    Long escalatedDate = noticeEvent.getEscalatedDate();
    if (escalatedDate != null)
    {
      escalatedDateContainer.removeAttr("style");

      userNoticeTemplate.getElementById("userNoticeEscalatedValue").text(localDateTimeFormatter.format(Instant.ofEpochMilli(escalatedDate)));
    }
    else
    {
      escalatedDateContainer.attr("style", "display: none;");
    }

    // Answers are injected only when the event has a responded date; otherwise every field is
    // reset to empty so the previous recipient's answers do not remain in the reused document.
    Map<String, String> surveyValues = noticeEvent.getSurveyFormValues();
    for (String key : optionKeyToElement.keySet())
    {
      Element optionElement = optionKeyToElement.get(key);
      String optionValue = "";

      if (respondedDate != null && surveyValues != null)
      {
        // A key missing from the map yields null here: checkboxes are then unchecked, inputs get
        // an empty value, and data upload tables list no files.
        optionValue = surveyValues.get(key);
      }

      switch (optionElement.tagName())
      {
        case "div":
          if (optionElement.hasClass("data-upload"))
          {
            Element filesTableRowGroupElement = optionElement.getElementsByClass("table-row-group").first();
            // Drops rows left by the previous event before listing this one's files.
            filesTableRowGroupElement.children().remove();

            if (optionValue != null && exportOptions.getIncludeDatasetFiles())
            {
              // The stored answer is used as the dataset identifier whose root files are listed.
              List<FileInfo> datasetFileInfos = schedulerApplication.getClientMatterDao().getDatasetRootFileInfos(optionValue);

              for (FileInfo fileInfo : datasetFileInfos)
              {
                Element filesTableRowElement = filesTableRowTemplate.clone();

                Elements rowLabels = filesTableRowElement.getElementsByTag("label");
                rowLabels.get(0).text(fileInfo.getRelativePath());
                // The first row label gets the relative path and the second the size converted by
                // FormattingUtils.
                rowLabels.get(1).text(FormattingUtils.sizeToDisplaySize(fileInfo.getSize()));

                filesTableRowGroupElement.appendChild(filesTableRowElement);
              }
            }
          }
          break;

        case "label":
          optionElement.text(optionValue);
          break;

        default:
          if (optionElement.attr("type").equalsIgnoreCase("checkbox"))
          {
            // The checked attribute is present only when the answer is "true" in any case; any
            // other value, including null, removes it.
            optionElement.attr("checked", "true".equalsIgnoreCase(optionValue));
          }
          else
          {
            optionElement.val(optionValue != null ? optionValue : "");
          }
      }
    }

    List<NoticeComment> noticeComments = null;
    // Comments are fetched only if at least one kind is wanted, then the excluded kind is filtered
    // out by type; e.g. comments on and admin notes off keeps REGULAR entries and removes
    // ADMIN_NOTE ones. removeIf requires the returned list to be mutable.
    if (exportOptions.getIncludeComments() || exportOptions.getIncludeAdminNotes())
    {
      noticeComments = schedulerApplication.getSchedulerConfigurationDao().getNoticeComments(noticeEvent.getId());
    }

    if (noticeComments != null)
    {
      if (!exportOptions.getIncludeComments())
      {
        noticeComments.removeIf(comment -> comment.getType() == CommentType.REGULAR);
      }

      if (!exportOptions.getIncludeAdminNotes())
      {
        noticeComments.removeIf(comment -> comment.getType() == CommentType.ADMIN_NOTE);
      }
    }

    // Clears the previous event's comments from the reused container.
    commentContainer.children().remove();

    // The comment section is shown only when at least one comment survives the filtering.
    if (noticeComments != null && !noticeComments.isEmpty())
    {
      commentDisplay.removeAttr("style");

      for (NoticeComment noticeComment : noticeComments)
      {
        UserAccount commentUser = schedulerApplication.getUsersResource().getUser(noticeComment.getUserId());

        String commentUsername;
        String commentUserIconSvgString = null;

        if (commentUser != null)
        {
          commentUsername = commentUser.getName();

          if (exportOptions.getIncludeIcons())
          {
            commentUserIconSvgString = getUserSvgIcon(user, commentUsername);
          }
        }
        else
        {
          commentUsername = noticeComment.getUserId();
        }

        Element comment;
        if (noticeComment.getType() == CommentType.ADMIN_NOTE)
        {
          comment = adminNoteTemplate.clone();
        }
        else
        {
          comment = commentTemplate.clone();
        }

        // The clone is attached first and then filled, so each comment keeps the order of the
        // fetched list.
        commentContainer.appendChild(comment);

        Element commentIconContainer = comment.getElementsByClass("icon").first();
        if (commentUserIconSvgString != null)
        {
          commentIconContainer.html(commentUserIconSvgString);
          commentIconContainer.getElementsByTag("svg").first().addClass("round-image").attr("width", "").attr("height", "");
        }
        else
        {
          commentIconContainer.attr("style", "display: none;");
        }

        // In the cloned layout the first label receives the author and the second the creation
        // date; the message text goes into the first element matched by the "label is-wordwrap"
        // class query.
        Elements commentLabels = comment.getElementsByTag("label");
        commentLabels.get(0).text(commentUsername);
        commentLabels.get(1).text(localDateTimeFormatter.format(Instant.ofEpochMilli(noticeComment.getCreatedDate())));

        comment.getElementsByClass("label is-wordwrap").get(0).text(noticeComment.getMessage());
      }
    }
    else
    {
      commentDisplay.attr("style", "display: none;");
    }

    // Returns the whole document as it stands now; the caller must use the string before the next
    // call rewrites the shared document.
    return userNoticeTemplate.toString();
  }

  /**
   * Builds one table row per option: headers get a heading label, any option with a description
   * gets a wrapping label, then a disabled read-only widget is added whose id is the option key.
   * Types without their own case fall to default and get a plain text input, and HEADER adds no
   * widget, which is why imprintNotice finds no element for it.
   */
  public Element buildNoticeSurvey(List<FormOption> surveyFormOptions)
  {
    Element noticeSurveyContainer = new Element("div").addClass("form-builder");
    Element tableRowGroup = noticeSurveyContainer.appendElement("div").addClass("form-table align-top").appendElement("div").addClass("table-row-group");

    for (FormOption option : surveyFormOptions)
    {
      Element tableCell = tableRowGroup.appendElement("div").addClass("table-row").appendElement("div").addClass("table-cell");

      if (FormElementType.HEADER.equals(option.getType()))
      {
        tableCell.appendElement("label").addClass("label is-heading").text(option.getTitle());
      }

      if (option.getDescription() != null)
      {
        tableCell.appendElement("label").addClass("label is-wordwrap").text(option.getDescription());
      }

      String optionId = option.getKey();

      switch (option.getType())
      {
        default:
          tableCell.appendElement("input").addClass("input is-readonly").attr("id", option.getKey()).attr("disabled", true);
          break;

        case HEADER:
          break;

        case TEXTAREA:
          tableCell.appendElement("textarea").addClass("textarea is-readonly").attr("id", optionId).attr("rows", "4").attr("disabled", true);
          break;

        case NUMBER:
          tableCell.appendElement("input").addClass("input is-readonly").attr("style", "width: 10rem;").attr("id", optionId).attr("type", "number").attr("disabled", true);
          break;

        case DATE:
          tableCell.appendElement("input").addClass("input is-readonly").attr("style", "width: 10rem;").attr("id", optionId).attr("type", "date").attr("disabled", true);
          break;

        case TIME:
          tableCell.appendElement("input").addClass("input is-readonly").attr("style", "width: 10rem;").attr("id", optionId).attr("type", "time").attr("disabled", true);
          break;

        case CHECKBOX:
          Element checkbox = checkboxTemplate.clone();
          // The clone would repeat the template's id, so the id is removed and the option key is
          // moved to the inner input, which printNoticeEvent then handles in its non-div,
          // non-label branch.
          checkbox.removeAttr("id");
          checkbox.getElementsByTag("input").first().attr("id", optionId);
          // The checkbox label may contain HTML, so it is sanitized and appended as markup, while
          // the data upload label below is set as plain text.
          checkbox.getElementsByTag("label").first().append(sanitizeHtml(option.getLabel()));

          tableCell.appendChild(checkbox);
          break;

        case DROPDOWN:
          tableCell.appendElement("input").addClass("input is-readonly").attr("style", "width: 10rem;").attr("id", optionId).attr("disabled", true);
          break;

        case DATA_UPLOAD:
          // The key goes on the outer div, so printNoticeEvent reaches this widget through its div
          // branch.
          Element dataUpload = dataUploadTemplate.clone().attr("id", optionId);
          dataUpload.getElementsByTag("label").first().text(option.getLabel());

          tableCell.appendChild(dataUpload);
          break;
      }
    }

    return noticeSurveyContainer;
  }

  public void reset()
  {
    // Per-notice state only: head styles and the template's text values remain until the next
    // imprintNotice and printNoticeEvent overwrite them.
    notice = null;

    optionKeyToElement.clear();

    messageContainer.children().remove();
    surveyContainer.children().remove();
    commentContainer.children().remove();
  }

  private String sanitizeHtml(String html)
  {
    // The relaxed safelist keeps common formatting, link, list, table and image markup and strips
    // everything else, such as script elements and event handler attributes.
    return Jsoup.clean(html, Safelist.relaxed());
  }

  private String getUserSvgIcon(BearerUser user, String username) throws IOException
  {
    // Icon markup is returned only for a 200 response whose media type equals image/svg+xml; any
    // other response yields null, which hides the icon container. The response and its entity
    // stream are both closed by try-with-resources.
    try (Response response = schedulerApplication.getMediaResources().getUserIcon(user, username))
    {
      if (Response.Status.OK.getStatusCode() == response.getStatus() && response.getMediaType().equals(new MediaType("image", "svg+xml")))
      {
        try (InputStream iconStream = (InputStream)response.getEntity())
        {
          return IOUtils.toString(iconStream, StandardCharsets.UTF_8);
        }
      }
    }

    return null;
  }
}
