-- Tables of the build records database (MySQL, here MariaDB) that the tasks read and write.

CREATE TABLE IF NOT EXISTS buildsistema (
	versao VARCHAR(20) NOT NULL,
	build BIGINT NOT NULL,
	revisaosvn BIGINT,
	dhcompilacao DATETIME,
	nrocompilacao INT,
	hudsonid VARCHAR(20),
	idservidorcmp VARCHAR(50),
	projectid VARCHAR(50),
	buildjivaw CHAR(1),
	dhstartcmp DATETIME,
	dhendcmp DATETIME,
	quebroucmp CHAR(1)
);

CREATE TABLE IF NOT EXISTS registroexport (
	dtexport DATE,
	revisaosvnini BIGINT,
	revisaosvnfim BIGINT
);

CREATE TABLE IF NOT EXISTS criacaotag (
	tag VARCHAR(20) PRIMARY KEY,
	revisaosvn BIGINT
);

CREATE TABLE IF NOT EXISTS primeirocommitos (
	numos BIGINT NOT NULL,
	versao VARCHAR(20) NOT NULL,
	revisaosvn BIGINT,
	PRIMARY KEY (numos, versao)
);

CREATE TABLE IF NOT EXISTS ad_novidadesreleases (
	numos BIGINT PRIMARY KEY
);
