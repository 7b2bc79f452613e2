/*
 * Each test gives OperationRun a map of evidence paths to file text, runs one or more item
 * operations in a single workflow, then inspects the case through check, using names and item.
 * Operations passed together act in the order given, so a later one sees the tags or exclusions
 * left by an earlier one. The helpers tag, md5 and exclude build values several tests share, and
 * tag and md5 are reused by LoadOperationsTest.
 */
package com.selmevik.workflow.core.execution.operations;

import static com.selmevik.workflow.core.execution.operations.OperationRun.item;
import static com.selmevik.workflow.core.execution.operations.OperationRun.names;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selmevik.workflow.core.execution.options.daterangefilter.DateFilterIntervalType;
import com.selmevik.workflow.core.execution.options.general.ToInclude;
import com.selmevik.workflow.core.execution.options.untagitems.TagsToRemove;
import com.selmevik.workflow.core.execution.options.usecase.Method;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Operations that search, tag, exclude, annotate or delete items, each run in a workflow after useCase and addEvidence. */
class ItemOperationsTest {

	/**
	 * JUnit supplies a fresh folder to each test; the evidence and the case are written beneath
	 * it.
	 */
	@TempDir
	Path tmp;

	/**
	 * Builds a tag operation for the given scope and tag name, leaving its other fields at their
	 * defaults.
	 */
	static TagItemsOperation tag(String scope, String tagName) {
		TagItemsOperation tag = new TagItemsOperation();
		tag.scope = scope;
		tag.tagName = tagName;
		return tag;
	}

	/**
	 * Hashes the text's bytes in the default charset. HexFormat.of() writes lower-case digits with
	 * no separators, the form the list files and replacement names use.
	 */
	static String md5(String text) throws Exception {
		return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(text.getBytes()));
	}

	@Test
	void tagItemsTagsTheScopeAndItsDuplicates() throws Exception {
		// a.txt and copy/c.txt share their content while d.txt differs.
		OperationRun run = new OperationRun(tmp, Map.of("a.txt", "same", "copy/c.txt", "same", "d.txt", "other"));
		TagItemsOperation tag = tag("name:a.txt", "Hot");
		// With duplicate matching on, c.txt is tagged along with a.txt, and d.txt is left alone.
		tag.matchDuplicatesOfItemsInScope = true;
		run.run(tag);
		run.check(nuixCase -> assertEquals(Set.of("a.txt", "c.txt"), names(nuixCase, "tag:Hot")));
	}

	@Test
	void untagItemsRemovesTagsByPrefixInScopeOnly() throws Exception {
		OperationRun run = new OperationRun(tmp, Map.of("a.txt", "alpha", "b.txt", "beta"));
		UntagItemsOperation untag = new UntagItemsOperation();
		untag.scope = "name:a.txt";
		untag.tagsToRemove = TagsToRemove.BY_PREFIX;
		// The prefix includes the bar, so it matches Batch|Hot but not Keep.
		untag.tagPrefix = "Batch|";
		// Both tags go on both files before the untag runs, so the untag's scope alone decides
		// that b.txt keeps Batch|Hot.
		run.run(tag("name:*.txt", "Batch|Hot"), tag("name:*.txt", "Keep"), untag);
		run.check(nuixCase -> {
			// The tag name contains a bar, so the query quotes it.
			assertEquals(Set.of("b.txt"), names(nuixCase, "tag:\"Batch|Hot\""));
			assertEquals(Set.of("a.txt", "b.txt"), names(nuixCase, "tag:Keep"));
		});
	}

	@Test
	void untagItemsRemovesAllTagsInScope() throws Exception {
		OperationRun run = new OperationRun(tmp, Map.of("a.txt", "alpha", "b.txt", "beta"));
		UntagItemsOperation untag = new UntagItemsOperation();
		untag.scope = "name:a.txt";
		untag.tagsToRemove = TagsToRemove.ALL;
		// ALL needs no prefix: it strips both Hot and Keep from a.txt, leaving b.txt as the only
		// match for either tag.
		run.run(tag("name:*.txt", "Hot"), tag("name:*.txt", "Keep"), untag);
		run.check(nuixCase -> assertEquals(Set.of("b.txt"), names(nuixCase, "tag:Hot OR tag:Keep")));
	}

	@Test
	void matchItemsTagsItemsWhoseMd5IsListed() throws Exception {
		OperationRun run = new OperationRun(tmp, Map.of("a.txt", "alpha", "b.txt", "beta"));
		// The list holds one value per line, and the first is the MD5 of b.txt's text.
		Files.writeString(tmp.resolve("list.txt"), md5("beta") + "\n00000000000000000000000000000000\n");
		MatchItemsOperation match = new MatchItemsOperation();
		// With document-ID matching off, the lines are compared as MD5 values, which is what the
		// list holds.
		match.matchItemsByDocID = false;
		match.sourceTextFile = tmp.resolve("list.txt").toString();
		run.run(match);
		// No tag name is set, yet matches carry Items of Interest. The warning below is read from
		// operation 2, the match, because useCase and addEvidence run first.
		run.check(nuixCase -> assertEquals(Set.of("b.txt"), names(nuixCase, "tag:\"Items of Interest\"")));
		// The second line matched nothing.
		assertTrue(run.operation(2).getEncounteredWarnings());
	}

	@Test
	void filterEmailTagsEmailsFromAListedDomain() throws Exception {
		// The two emails come from different sender domains, and only one of those domains is
		// listed.
		OperationRun run = new OperationRun(tmp, Map.of(
				"one.eml", "From: ann@interest.com\nTo: bob@corp.org\nSubject: One\n\nHello",
				"two.eml", "From: carl@other.com\nTo: bob@corp.org\nSubject: Two\n\nHello"));
		FilterEmailsOperation filter = new FilterEmailsOperation();
		// The listed domain has an upper-case I, so the match must ignore letter case.
		filter.addressesList = new ArrayList<>(List.of("Interest.com"));
		run.run(filter);
		run.check(nuixCase -> assertEquals(Set.of("one.eml"), names(nuixCase, "tag:\"Emails of Interest\"")));
	}

	@Test
	void dateRangeFilterTagsItemsDatedInTheRange() throws Exception {
		OperationRun run = new OperationRun(tmp, Map.of("old.txt", "alpha", "new.txt", "beta"));
		// Only old.txt is given a modification time inside the range. new.txt keeps the time it
		// was written, which falls after the range ends.
		Files.setLastModifiedTime(tmp.resolve("evidence/old.txt"), FileTime.from(Instant.parse("2020-06-15T12:00:00Z")));
		DateRangeFilterOperation filter = new DateRangeFilterOperation();
		filter.scope = "name:*.txt";
		filter.actionName = "In Range";
		// BETWEEN uses dateAfter and dateBefore as the two bounds.
		filter.dateFilterIntervalType = DateFilterIntervalType.BETWEEN;
		filter.dateAfter = Date.from(Instant.parse("2020-01-01T00:00:00Z"));
		filter.dateBefore = Date.from(Instant.parse("2020-12-31T00:00:00Z"));
		run.run(filter);
		run.check(nuixCase -> assertEquals(Set.of("old.txt"), names(nuixCase, "tag:\"In Range\"")));
	}

	@Test
	void findItemsWithWordsTagsItemsWithEnoughWords() throws Exception {
		OperationRun run = new OperationRun(tmp, Map.of("long.txt", "one two three four five", "short.txt", "one to"));
		FindItemsWithWordsOperation find = new FindItemsWithWordsOperation();
		// long.txt has five words and short.txt two, so only long.txt reaches the minimum of
		// three.
		find.minWordCount = 3;
		run.run(find);
		// The tag is read from the operation's default responsiveTagName, so the test sets no name
		// of its own.
		run.check(nuixCase -> assertEquals(Set.of("long.txt"), names(nuixCase, "tag:\"" + find.responsiveTagName + "\"")));
	}

	/**
	 * Arguments alternate name and query, and each pair becomes a two-element array with the name
	 * first. For example, ("Drafts", "name:draft*", "Junk", "content:beta") gives two exclusions.
	 * An odd count throws ArrayIndexOutOfBoundsException at the last name.
	 */
	static ExcludeItemsOperation exclude(String... nameAndQuery) {
		ExcludeItemsOperation exclude = new ExcludeItemsOperation();
		exclude.exclusions = new ArrayList<>();
		for (int i = 0; i < nameAndQuery.length; i += 2) {
			exclude.exclusions.add(new String[] {nameAndQuery[i], nameAndQuery[i + 1]});
		}
		return exclude;
	}

	@Test
	void excludeItemsExcludesEachSearchUnderItsName() throws Exception {
		OperationRun run = new OperationRun(tmp, Map.of("draft.txt", "alpha", "junk.txt", "beta", "keep.txt", "gamma"));
		// Drafts catches draft.txt by name and Junk catches junk.txt by its text, leaving keep.txt
		// unmatched.
		run.run(exclude("Drafts", "name:draft*", "Junk", "content:beta"));
		run.check(nuixCase -> {
			assertEquals("Drafts", item(nuixCase, "draft.txt").getExclusion());
			assertEquals("Junk", item(nuixCase, "junk.txt").getExclusion());
			assertFalse(item(nuixCase, "keep.txt").isExcluded());
		});
	}

	@Test
	void includeItemsIncludesOnlyTheNamedExclusions() throws Exception {
		OperationRun run = new OperationRun(tmp, Map.of("draft.txt", "alpha", "junk.txt", "beta"));
		IncludeItemsOperation include = new IncludeItemsOperation();
		// SPECIFIC restricts inclusion to the exclusion names listed in inclusions, here only
		// Drafts.
		include.exclusionsToInclude = ToInclude.SPECIFIC;
		// Each inclusion is an array whose first element is an exclusion name.
		include.inclusions = new ArrayList<>(List.<Object[]>of(new String[] {"Drafts"}));
		run.run(exclude("Drafts", "name:draft*", "Junk", "name:junk*"), include);
		run.check(nuixCase -> {
			assertFalse(item(nuixCase, "draft.txt").isExcluded());
			assertEquals("Junk", item(nuixCase, "junk.txt").getExclusion());
		});
	}

	@Test
	void searchAndAssignCustodianAssignsEachSearchsCustodian() throws Exception {
		// Each file lies in its own folder, so one search can match by folder name and the other
		// by file name.
		OperationRun run = new OperationRun(tmp, Map.of("jsmith/a.txt", "alpha", "ejohnson/b.txt", "beta"));
		SearchAndAssignCustodiansOperation assign = new SearchAndAssignCustodiansOperation();
		// Each search is a custodian name followed by a query.
		assign.searches = new ArrayList<>(List.of(new String[] {"Smith, John", "path-name:jsmith"},
				new String[] {"Johnson, Emma", "name:b.txt"}));
		run.run(assign);
		run.check(nuixCase -> {
			assertEquals("Smith, John", item(nuixCase, "a.txt").getCustodian());
			assertEquals("Johnson, Emma", item(nuixCase, "b.txt").getCustodian());
		});
	}

	@Test
	void removeCustomMetadataRemovesTheNamedFields() throws Exception {
		OperationRun run = new OperationRun(tmp, Map.of("a.txt", "alpha"));
		// Run with no extra operations, the workflow only creates the case and loads the evidence,
		// so metadata can then be set by hand.
		run.run();
		run.check(nuixCase -> {
			// Custom metadata is written directly through the case, before the removal operation
			// runs.
			item(nuixCase, "a.txt").getCustomMetadata().put("Department", "Legal");
			item(nuixCase, "a.txt").getCustomMetadata().put("Region", "North");
		});
		RemoveCustomMetadataOperation remove = new RemoveCustomMetadataOperation();
		// The first element of each entry is the field to remove, and only Department is listed.
		remove.customMetadataFieldNames = new ArrayList<>(List.<Object[]>of(new String[] {"Department", ""}));
		// runOnly runs just these operations, so the existing case is opened rather than created
		// again and the evidence is not added twice.
		run.runOnly(run.useCase(Method.OPEN), remove);
		run.check(nuixCase -> {
			assertNull(item(nuixCase, "a.txt").getCustomMetadata().get("Department"));
			assertEquals("North", item(nuixCase, "a.txt").getCustomMetadata().get("Region"));
		});
	}

	@Test
	void associateGoogleVaultMetadataCopiesTheExportTagsToTheNamedFiles() throws Exception {
		// metadata.xml lists one document with two tags and a native file named report.txt.
		// other.txt appears nowhere in it.
		OperationRun run = new OperationRun(tmp, Map.of("report.txt", "alpha", "other.txt", "beta", "metadata.xml",
				"<Root><Batch><Documents><Document><Tags>"
						+ "<Tag TagName=\"Labels\" TagValue=\"Important\" TagDataType=\"Text\"/>"
						+ "<Tag TagName=\"DateModified\" TagValue=\"2020-01-02T03:04:05Z\" TagDataType=\"DateTime\"/>"
						+ "</Tags><Files><File FileType=\"Native\"><ExternalFile FileName=\"report.txt\"/></File></Files>"
						+ "</Document></Documents></Batch></Root>"));
		run.run(new AssociateGoogleVaultMetadataOperation());
		run.check(nuixCase -> {
			assertEquals("Important", item(nuixCase, "report.txt").getCustomMetadata().get("Labels"));
			// The tag typed DateTime is stored as a Joda DateTime, not as its text.
			assertEquals(DateTime.parse("2020-01-02T03:04:05Z"), item(nuixCase, "report.txt").getCustomMetadata().get("DateModified"));
			// A file the XML does not name receives no custom metadata at all.
			assertTrue(item(nuixCase, "other.txt").getCustomMetadata().isEmpty());
		});
	}

	@Test
	void deleteItemsRemovesTaggedItemsFromTheCase() throws Exception {
		OperationRun run = new OperationRun(tmp, Map.of("a.txt", "alpha", "b.txt", "beta"));
		// The delete operation has no fields set here, and it removes the items the first
		// operation tagged Items to delete.
		run.run(tag("name:a.txt", "Items to delete"), new DeleteItemsOperation());
		run.check(nuixCase -> assertEquals(Set.of("b.txt"), names(nuixCase, "name:*.txt")));
	}

	@Test
	void placeholderFinishesWithoutACase() throws Exception {
		// With no useCase, only the placeholder runs, and the test passes as long as no exception
		// escapes.
		new OperationRun(tmp, Map.of()).runOnly(new PlaceholderOperation());
	}
}
