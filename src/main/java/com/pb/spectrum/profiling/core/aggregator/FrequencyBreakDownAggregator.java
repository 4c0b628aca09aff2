package com.pb.spectrum.profiling.core.aggregator;

import com.pb.spectrum.profiling.common.ProfilingException;
import com.pb.spectrum.profiling.common.datastore.ProfilingStoreClient;
import com.pb.spectrum.profiling.common.results.AggregationResults;
import com.pb.spectrum.profiling.common.results.AggregationResultsImpl;
import com.pb.spectrum.profiling.common.results.PreviewRequest;
import com.pb.spectrum.profiling.common.results.PreviewResults;
import com.pb.spectrum.profiling.core.aggregator.config.AggregatorConfiguration;

import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.bucket.range.Range;
import org.elasticsearch.search.aggregations.bucket.range.RangeBuilder;

/**
 * Groups rows by the numeric value of a field into at most six labelled ranges, from "Perfect" for
 * 0 up to "Worst" for the highest values.
 */
public class FrequencyBreakDownAggregator implements TableLevelAggregator {
    //We are plotting 6 point graph.
    private static final int ROW_LEVEL_BREAK_DOWN_COUNT = 6;
    public static final String PROP_FIELD_COUNT = "FieldCount";
    private static final String[] sixLabelBreakDown = {"Perfect", "Good", "Average", "OK", "Bad", "Worst"};
    private static final String[] fiveLabelBreakDown = {"Perfect", "Good", "OK", "Bad", "Worst"};
    private static final String[] fourLabelBreakDown = {"Perfect", "Good", "Bad", "Worst"};
    private static final String[] threeLabelBreakDown = {"Perfect", "Good", "Worst"};
    private static final String[] twoLabelBreakDown = {"Perfect", "Worst"};

    @Override
    public AggregationResults getResults(AggregatorConfiguration aggregatorConfiguration) throws ProfilingException {
        int rangeLowerLimit = 0;//Assumption that number of column limit would start from 0.
        int maxPossibleCategory = ROW_LEVEL_BREAK_DOWN_COUNT;
        // The field count option must be present and hold an Integer. It is the highest value the
        // ranges are built for.
        int rangeUpperLimit = (int) aggregatorConfiguration.getOption(PROP_FIELD_COUNT);
        AggregationResultsImpl rangeAggregationResults = new AggregationResultsImpl();

        String[] categoriesName;

        // Small counts get fewer labels so every label can receive a range. A count of 1 or 2
        // gives Perfect and Worst, 5 gives five labels, and anything else gets the six-label set.
        int diff = rangeUpperLimit - rangeLowerLimit;
        switch (diff) {
            case 1:
            case 2:
                categoriesName = twoLabelBreakDown;
                break;
            case 3:
                categoriesName = threeLabelBreakDown;
                break;
            case 4:
                categoriesName = fourLabelBreakDown;
                break;
            case 5:
                categoriesName = fiveLabelBreakDown;
                break;
            default:
                categoriesName = sixLabelBreakDown;
        }

        // Range "to" is exclusive, so this first bucket holds only the value 0.
        RangeBuilder rangeBuilder = AggregationBuilders.range("range").field(aggregatorConfiguration.getEsFieldSchema().getIndexFieldName()).addRange(categoriesName[0], 0, 1);

        // Five ranges share the values above 0. A count of 10 gives a span of 2; counts under 5
        // give 0, which is raised to 1.
        int rangeSpan = (rangeUpperLimit - rangeLowerLimit) / (maxPossibleCategory - 1);
        if (rangeSpan == 0) {
            rangeSpan = 1;
        }
        int i = ++rangeLowerLimit;//One already considered in row with 0 count.
        boolean rangeAdjusted = false;
        // The loop adds one range per pass. On the fifth pass, or on the pass for one below the
        // count when that comes first, the last range is stretched to end one past the count, so
        // the count itself falls in "Worst". For 10 the ranges are [0,1) [1,3) [3,5) [5,7) [7,9)
        // [9,11), and for 3 they are [0,1) [1,2) [2,4). A count of 1 adds [1,2); a count of 0
        // adds no range beyond the first.
        for (int j = rangeLowerLimit, index = 1; j <= rangeUpperLimit; j++) {
            if (j == maxPossibleCategory - 1 || j == rangeUpperLimit - 1) {
                rangeSpan = rangeUpperLimit - i + 1;
                j = j + rangeSpan;
                rangeAdjusted = true;
            }
            rangeBuilder.addRange(categoriesName[index], i, i + rangeSpan);
            if (rangeAdjusted) {
                break;
            } else {
                i += rangeSpan;
                index++;
            }
        }
        SearchResponse searchResponse = aggregatorConfiguration.getProfilingStoreClient().getTransportClient().prepareSearch(aggregatorConfiguration.getProfilingStoreClient().getIndexName()).addAggregation(rangeBuilder).execute().actionGet();
        Range agg = searchResponse.getAggregations().get("range");
        // Bucket keys are the labels given to addRange.
        for (Range.Bucket bucket : agg.getBuckets()) {
            rangeAggregationResults.addResult(bucket.getKeyAsString(), bucket.getDocCount());
        }
        rangeAggregationResults.setTotalRecordCount(aggregatorConfiguration.getProfilingStoreClient().getIndexedDocumentCount());
        rangeAggregationResults.setDescription("pb.metadata.profiling.server.stats.description.rowlevelfrequencybreakdown");
        rangeAggregationResults.addOptions(aggregatorConfiguration.getOptions());
        return rangeAggregationResults;
    }

    /**
     * The preview only echoes the request identifiers and holds no records.
     */
    @Override
    public PreviewResults getPreview(ProfilingStoreClient profilingStoreClient, PreviewRequest previewRequest) throws ProfilingException {
        PreviewResults previewResults = new PreviewResults();
        previewResults.setStatsName(previewRequest.getStatsName());
        previewResults.setPreviewFor(previewRequest.getPreviewFor());
        previewResults.setValueForWhichPreviewHasBeenGenerated(previewRequest.getValue());
        return previewResults;
    }

    @Override
    public String getName() {
        return "pb.metadata.profiling.server.stats.rowlevelfrequencybreakdown";
    }
}
