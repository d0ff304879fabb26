package org.zenvenix.player.feature.playerGuideList

import org.zenvenix.player.feature.PlayerInsightAnalyticsForGuidePlayRepository

// Search insights are pushed like guide-play insights
typealias PlayerInsightGuideSearchRepository = PlayerInsightAnalyticsForGuidePlayRepository
