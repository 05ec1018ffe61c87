package com.meldabex.moodly.stubs

/** Every area's endpoints, registered when the stub server starts. */
val STUB_MODULES: List<StubModule> = listOf(
    AccountStub, HomeStub, RolesStub, MomentsStub, ChatStub, VoiceStub, CandyStub, MembershipStub, ProfileStub, H5Stub
)
