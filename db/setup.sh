#!/bin/bash
# Installs MariaDB where it is missing, starts it, creates the databases and their user, and loads
# the demo schema into the database of the application.
set -e
cd "$(dirname "$0")/.."
if ! command -v mariadbd >/dev/null 2>&1 && ! command -v mysqld >/dev/null 2>&1; then
	apt-get update -qq
	DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >/dev/null
fi
if ! mysqladmin ping >/dev/null 2>&1; then
	service mariadb start >/dev/null
fi
mysql -uroot <<'SQL'
CREATE DATABASE IF NOT EXISTS dictionary CHARACTER SET utf8mb4;
CREATE DATABASE IF NOT EXISTS dictionary_test CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'dictionary'@'localhost' IDENTIFIED BY 'dictionary';
GRANT ALL PRIVILEGES ON dictionary.* TO 'dictionary'@'localhost';
GRANT ALL PRIVILEGES ON dictionary_test.* TO 'dictionary'@'localhost';
SQL
mysql -uroot --default-character-set=utf8mb4 dictionary < src/main/resources/dictionary_demo.sql
