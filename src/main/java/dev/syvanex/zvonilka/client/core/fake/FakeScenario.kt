package dev.syvanex.zvonilka.client.core.fake

/** Стартовые данные фейка: демо-мир, пустой аккаунт или без входа. */
enum class FakeScenario { DEMO, EMPTY, LOGGED_OUT }
